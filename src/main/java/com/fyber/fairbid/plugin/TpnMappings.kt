package com.fyber.fairbid.plugin

object TpnMappings {

    /**
     * Maven "group:artifact" of each network's SDK; a network shipped in several modules has
     * several entries.
     */
    val packageToTpn: List<Pair<String, MediationNetwork>> = listOf(
        "com.applovin:applovin-sdk" to MediationNetwork.APPLOVIN,
        "com.chartboost:chartboost-sdk" to MediationNetwork.CHARTBOOST,
        "com.ironsource.sdk:mediationsdk" to MediationNetwork.IRONSOURCE,
        "com.mbridge.msdk.oversea:reward" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:mbbid" to MediationNetwork.MINTEGRAL,
        "com.unity3d.ads:unity-ads" to MediationNetwork.UNITYADS,
        "com.vungle:vungle-ads" to MediationNetwork.VUNGLE,
        "com.pangle.global:ads-sdk" to MediationNetwork.PANGLE
    )
}
