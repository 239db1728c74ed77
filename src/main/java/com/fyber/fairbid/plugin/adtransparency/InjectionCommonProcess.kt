/*
 * Rewrites the classes of third-party ad network jars with Javassist and then records the outcome
 * in a generated InjectionStatus class. For each input, processInput picks the first registered
 * injector whose network info accepts it. That injector transforms classes from the shared
 * ClassPool, and only classes already in the jar are written back before the input is copied to
 * its destination. Injector objects live for the whole run and processInput adds to their
 * versions, so generateControllingClass and checkInjectionFinalStatus belong after every input has
 * been processed. Errors are logged and the input is still copied; InjectionException is thrown
 * only when one of the two fail settings asks for it.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.exceptions.InjectionException
import com.fyber.fairbid.plugin.adtransparency.mediation.AppLovinInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.ChartboostInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.Injector
import com.fyber.fairbid.plugin.adtransparency.mediation.IronSourceInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.MintegralInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.PangleInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.UnityAdsInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.VungleInjector
import com.fyber.fairbid.plugin.adtransparency.utils.Helpers
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.addClasses
import com.fyber.fairbid.plugin.adtransparency.utils.asClassFileName
import com.fyber.fairbid.plugin.adtransparency.utils.getListOfClasses
import com.fyber.fairbid.plugin.adtransparency.utils.stackTraceToString
import java.io.File
import javassist.CannotCompileException
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.Modifier
import javassist.NotFoundException
import javassist.bytecode.ClassFile

/**
 * failIfInjectionProblem makes any processing error fatal, while failIfInjectionProblemWithNetwork
 * names one network, compared case-insensitively, whose problems are fatal.
 */
class InjectionCommonProcess(
    private val tpnInfoCollector: TpnInfoCollector,
    private val sourceName: String,
    private val currentFairBidVersion: String,
    private val agpVersion: String,
    private val gradleVersion: String,
    private val failIfInjectionProblemWithNetwork: String,
    private val failIfInjectionProblem: Boolean,
    private val logger: (message: String, logLevel: LogLevel) -> Unit
) {

    companion object {
        /**
         * Used both as the generated class name and as the name handed to actualWrite.
         */
        private const val INJECTION_STATUS_CLASS = "com.fyber.fairbid.InjectionStatus"
    }

    /**
     * setOf keeps insertion order, so find returns the earliest entry whose shouldProcess accepts
     * the input. The injectors are shared by every input, so their state accumulates over the run.
     */
    private val transformers: Set<Pair<MediationNetwork, Injector>> = setOf(
        MediationNetwork.APPLOVIN to AppLovinInjector(logger),
        MediationNetwork.CHARTBOOST to ChartboostInjector(logger),
        MediationNetwork.IRONSOURCE to IronSourceInjector(logger),
        MediationNetwork.MINTEGRAL to MintegralInjector(logger),
        MediationNetwork.UNITYADS to UnityAdsInjector(logger),
        MediationNetwork.VUNGLE to VungleInjector(logger),
        MediationNetwork.PANGLE to PangleInjector(logger)
    )

    fun <T> processInput(
        input: T,
        pool: ClassPool,
        shouldProcess: (T, List<TpnInfoCollector.TpnInfo>) -> Boolean,
        inputConvertToFile: (T) -> File,
        mediationNetworkFromInput: (T, TpnInfoCollector) -> MediationNetwork?,
        copyFileToDestination: (T) -> String,
    ) {
        logger(
            "$sourceName - Processing jar $input",
            LogLevel.INFO
        )

        try {
            // The network info is looked up for each candidate, and the caller's shouldProcess
            // decides whether this input belongs to that network.
            transformers.find { (network, _) ->
                val tpnInfo = tpnInfoCollector.getTpnInfoFor(network)
                shouldProcess(input, tpnInfo)
            }?.let { (network, transformer) ->
                logger("$sourceName - Found transformer for $network", LogLevel.INFO)

                val file = inputConvertToFile(input)
                val classes = file.getListOfClasses()
                // Results are keyed by class file name and kept only if the jar already lists
                // them. For example, if the transformer returns A and B but the jar holds only A,
                // only A is written, so a jar never gains classes from elsewhere in the pool.
                val injectedClasses = transformer.transform(pool, classes)
                    .associateBy { it.asClassFileName() }
                    .filter { (className, _) -> classes.contains(className) }

                if (injectedClasses.isNotEmpty()) {
                    logger(
                        "$sourceName - The $network jar contains classes that should be transformed",
                        LogLevel.INFO
                    )
                    // The modified classes go into the file before the copy, so the destination
                    // receives the rewritten bytes.
                    file.addClasses(injectedClasses.values)
                    val outputJar = copyFileToDestination(input)
                    logger(
                        "$sourceName - Output for $network written to $outputJar",
                        LogLevel.INFO
                    )
                } else {
                    logger(
                        "$sourceName - The $network jar does not contain any class that should be transformed",
                        LogLevel.INFO
                    )
                    // A jar with nothing to transform is still copied so it is not missing from
                    // the output.
                    copyFileToDestination(input)
                }

                // Every version reported for the network is recorded. generateControllingClass
                // later marks the VersionMatch field true only when versions holds exactly one
                // entry.
                if (transformer.hasMultipleMavenEntries) {
                    tpnInfoCollector.getTpnInfoFor(network)
                        .forEach { tpnInfo ->
                            transformer.versions.add(tpnInfo.version)
                        }
                }
            } ?: copyFileToDestination(input)
        } catch (e: CannotCompileException) {
            // The two specific Javassist exceptions are caught before Exception so each gets its
            // own log message.
            handleException(
                e,
                input,
                copyFileToDestination,
                mediationNetworkFromInput,
                "$sourceName - Error when injecting code - ${e.message}"
            )
        } catch (e: NotFoundException) {
            handleException(
                e,
                input,
                copyFileToDestination,
                mediationNetworkFromInput,
                "$sourceName - Error in the transformer when looking for a class - ${e.message}"
            )
        } catch (e: Exception) {
            handleException(
                e,
                input,
                copyFileToDestination,
                mediationNetworkFromInput,
                "$sourceName - Error in the transformer - ${e.message}"
            )
        }
    }

    /**
     * Logs the error, copies the input so the build output keeps it, and then decides whether the
     * failure is fatal.
     */
    private fun <T> handleException(
        e: Exception,
        input: T,
        copyFileToDestination: (T) -> String,
        mediationNetworkFromInput: (T, TpnInfoCollector) -> MediationNetwork?,
        message: String,
    ) {
        logger("$message\n${e.stackTraceToString()}", LogLevel.ERROR)
        copyFileToDestination(input)

        val mediationNetwork = mediationNetworkFromInput(input, tpnInfoCollector)
        // For example, with failIfInjectionProblem false and the setting "pangle", a network whose
        // tpnName is "Pangle" fails the build. If no network is resolved, the comparison with null
        // is false, so only the global flag can fail.
        val shouldFailInjection = failIfInjectionProblem || failIfInjectionProblemWithNetwork.equals(
            mediationNetwork?.tpnName,
            ignoreCase = true
        )

        if (shouldFailInjection) {
            throw InjectionException(
                "Error when injecting code",
                e
            )
        }
    }

    /**
     * Builds InjectionStatus with two private static booleans per injector plus three version
     * strings. Any error is only logged, never rethrown.
     */
    fun generateControllingClass(pool: ClassPool, actualWrite: (CtClass, String) -> Unit) {
        try {
            logger("$sourceName - Creating new controlling class\u2026", LogLevel.INFO)

            val classFile =
                ClassFile(false, INJECTION_STATUS_CLASS, null)
            val controllingClass = pool.makeClass(classFile, false)

            controllingClass.fields.forEach { field ->
                // We clean the previous values
                controllingClass.removeField(field)
            }

            transformers.forEach { (_, transformer) ->
                val field = CtField(
                    CtClass.booleanType,
                    transformer.network.canonicalName,
                    controllingClass
                )
                field.modifiers = Modifier.PRIVATE or Modifier.STATIC
                // The initializer is Java source text, and Boolean.toString yields the literal
                // true or false.
                controllingClass.addField(
                    field, transformer.isNetworkFullyTransformed.toString()
                )

                val versionMatchField = CtField(
                    CtClass.booleanType,
                    transformer.network.canonicalName + "VersionMatch",
                    controllingClass
                )
                versionMatchField.modifiers = Modifier.PRIVATE or Modifier.STATIC

                // For example, an injector with multiple Maven entries that saw versions 1.0 and
                // 2.0 has a versions size of 2, so its field is false. Injectors without multiple
                // entries are always true.
                val versionMatch = if (transformer.hasMultipleMavenEntries) {
                    transformer.versions.size == 1
                } else {
                    true
                }

                controllingClass.addField(
                    versionMatchField, versionMatch.toString()
                )
            }

            // This will add the plugin version
            val field = CtField(
                pool.get("java.lang.String"),
                "pluginVersion",
                controllingClass
            )
            field.modifiers = Modifier.PRIVATE or Modifier.STATIC
            // Wrapping the value in quotes turns it into a Java string literal initializer.
            controllingClass.addField(
                field, "\"${currentFairBidVersion}\""
            )

            // This will add the AGP version
            val fieldAgpVersion = CtField(
                pool.get("java.lang.String"),
                "agpVersion",
                controllingClass
            )
            fieldAgpVersion.modifiers = Modifier.PRIVATE or Modifier.STATIC
            controllingClass.addField(
                fieldAgpVersion, "\"${Helpers.sanitizeVersion(agpVersion)}\""
            )

            // This will add the Gradle version
            val fieldGradleVersion = CtField(
                pool.get("java.lang.String"),
                "gradleVersion",
                controllingClass
            )
            fieldGradleVersion.modifiers = Modifier.PRIVATE or Modifier.STATIC
            controllingClass.addField(
                fieldGradleVersion, "\"${Helpers.sanitizeVersion(gradleVersion)}\""
            )

            // The caller decides how and where the finished class is stored.
            actualWrite(controllingClass, INJECTION_STATUS_CLASS)
            logger("$sourceName - Output for $INJECTION_STATUS_CLASS written", LogLevel.INFO)
        } catch (e: Exception) {
            logger(
                "$sourceName - There was an error creating InjectionStatus class: \n${e.stackTraceToString()}",
                LogLevel.ERROR
            )
        }
    }

    /**
     * Only the network matching failIfInjectionProblemWithNetwork, by canonicalName and ignoring
     * case, can throw, and only if it is not fully transformed.
     */
    fun checkInjectionFinalStatus() {
        transformers.forEach { (_, transformer) ->
            val network = transformer.network.canonicalName
            val needsChanges = transformer.isNetworkFullyTransformed.not()

            if (failIfInjectionProblemWithNetwork.equals(network, true) && needsChanges) {
                throw InjectionException("Error when injecting code - Network '$network' needs changes!")
            }
        }
    }
}
