/*
 * Groups the requested Maven entries by network, in first-seen order, and keeps each distinct
 * group, name and version only once; a network with no entries yields an empty list.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork

/**
 * The networks' Maven entries that the build requested, filled while dependencies resolve.
 */
class TpnInfoCollector {

    data class TpnInfo(val group: String, val name: String, val version: String)

    val tpnInfoMap: MutableMap<MediationNetwork, MutableList<TpnInfo>> = linkedMapOf()

    fun getTpnInfoFor(network: MediationNetwork): List<TpnInfo> = tpnInfoMap[network].orEmpty()

    fun addTpnInfo(network: MediationNetwork, tpnInfo: TpnInfo) {
        val list = tpnInfoMap.getOrPut(network) { mutableListOf() }
        if (tpnInfo !in list) list.add(tpnInfo)
    }
}
