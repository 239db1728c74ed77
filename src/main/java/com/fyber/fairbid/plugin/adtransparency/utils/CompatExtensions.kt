/*
 * Extension helpers that link Gradle jar inputs and dependency requests to mediation network data,
 * mostly by delegating to the jar's file or matching group, name and version strings.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import org.gradle.api.artifacts.DependencyResolveDetails

/**
 * A null file yields false.
 */
fun JarInput.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean {
    return this.file?.shouldProcess(list) == true
}

fun JarInput.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    val jarFile = file ?: return null

    // Returns the first network with an entry matching by file name (name-version), by input name
    // (group:name:version), or as a com.fyber fairbid-sdk release jar; later matches are ignored.
    tpnInfoCollector.tpnInfoMap.forEach { (keyMediationNetwork, tpnInfoList) ->
        tpnInfoList.forEach {
            // Determine if this .jar is being provided via maven or local sourceset, respectively
            if (jarFile.name.contains("${it.name}-${it.version}")
                || name.contains("${it.group}:${it.name}:${it.version}")
                || (jarFile.name.matches(Regex(".*${it.name}-release.*\\.jar")) && it.name == "fairbid-sdk" && it.group == "com.fyber")) {
                return keyMediationNetwork
            }
        }
    }

    return null
}

fun JarInput.getListOfClasses(): List<String> {
    return this.file.getListOfClasses()
}

fun DependencyResolveDetails.isFairBidMediation(): Boolean {
    // Compares only the requested group:name with each mapping's first element, so any version
    // matches.
    return TpnMappings.packageToTpn.any {
        it.first == "${requested.group}:${requested.name}"
    }
}
