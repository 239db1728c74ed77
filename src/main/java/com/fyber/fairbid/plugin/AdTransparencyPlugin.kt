package com.fyber.fairbid.plugin

import com.android.build.gradle.BaseExtension
import com.fyber.fairbid.plugin.adtransparency.AdTransparencyTransform
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.isFairBidMediation
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * The settings of the injection, set in the app's build script.
 */
open class AdTransparencyExtension {
    var failIfInjectionProblem: Boolean = false
    var failIfInjectionProblemWithNetwork: String = ""
}

/**
 * Applied after the Android application plugin: collects the networks' Maven entries while
 * dependencies resolve and registers the Transform that injects into their jars.
 */
class AdTransparencyPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val settings = project.extensions.create("adTransparency", AdTransparencyExtension::class.java)
        val tpnInfoCollector = TpnInfoCollector()

        project.configurations.all { configuration ->
            configuration.resolutionStrategy.eachDependency { details ->
                val requested = details.requested
                val version = requested.version
                if (details.isFairBidMediation() && version != null) {
                    val network = TpnMappings.packageToTpn.first { it.first == "${requested.group}:${requested.name}" }.second
                    tpnInfoCollector.addTpnInfo(network, TpnInfoCollector.TpnInfo(requested.group, requested.name, version))
                }
            }
        }

        val android = project.extensions.getByName("android") as BaseExtension
        android.registerTransform(AdTransparencyTransform(project, android, settings, tpnInfoCollector))
    }
}
