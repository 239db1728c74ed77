/*
 * Adds a call at the end of the show method of Chartboost's Rewarded and Interstitial classes,
 * passing an ad type constant, the app request and its ad unit to ChartboostInterceptor. transform
 * first runs ChartboostClassesIdentifier over the jar. Then, for each class in listOfClasses found
 * in the jar, it selects show, builds the injected source from the identifier's field names, and
 * passes both to injectMethod.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.ChartboostClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod

class ChartboostInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {

    override val network: MediationNetwork = MediationNetwork.CHARTBOOST
    override val classesToTransform: Set<String> = setOf(rewardedClass, interstitialClass)

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()

        // Runs before the loop, because the field names later pasted into the injected expression
        // are read from ChartboostClassesIdentifier.
        ChartboostClassesIdentifier.identifyClassesInJar(pool, allClassesInJar, logger)

        listOfClasses.forEach { (expectedClass, adType) ->
            val found = allClassesInJar.any { it.contains(expectedClass) }
            if (found) {
                val expectedCtClass = pool[expectedClass]

                val methodRetriever = { ctClass: CtClass ->
                    val expectedMethodName = "show"

                    val method = ctClass.declaredMethods.firstOrNull {
                        // Matches on name only, so if several show overloads exist, only the first
                        // declared one is changed.
                        it.name == expectedMethodName
                    }
                    expectedMethodName to method
                }

                // For Rewarded, the call becomes
                // processLoadParamsOnShow(com.fyber.fairbid.internal.Constants.AdType.REWARDED,
                // this.getApi().X.Y, this.getApi().X.Y.Z), with X, Y and Z taken from the
                // identifier's fields; insertAfter places it at the method's return.
                val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod: CtMethod, _: CtClass ->
                    val appRequest =
                        "this.getApi().${ChartboostClassesIdentifier.fieldToAccessAdSessionManager}.${ChartboostClassesIdentifier.fieldToAccessAppRequest}"
                    val adUnit = "$appRequest.${ChartboostClassesIdentifier.fieldToAccessAdUnit}"

                    val codeToInject = """
                        com.fyber.fairbid.adtransparency.interceptors.chartboost.ChartboostInterceptor.INSTANCE.processLoadParamsOnShow(
                        $adType,
                        $appRequest,
                        $adUnit);
                        """.trimIndent().toJavassist()

                    ctMethod.insertAfter(codeToInject)
                }
                injectMethod(expectedCtClass, methodRetriever, injectBlock)?.let {
                    modifiedClasses.add(it)
                }
            } else {
                // A missing class is only logged, and the other entry in the list is still tried.
                logger("$TAG - Cannot inject into class '$expectedClass' as it is not in the processed jar", LogLevel.WARN)
            }
        }
        return modifiedClasses
    }

    companion object {
        private const val rewardedClass = "com.chartboost.sdk.ads.Rewarded"
        private const val interstitialClass = "com.chartboost.sdk.ads.Interstitial"

        /**
         * Pairs each class with the source text of its ad type constant, which is pasted unchanged
         * into the injected call.
         */
        private val listOfClasses = listOf(
            rewardedClass to "com.fyber.fairbid.internal.Constants.AdType.REWARDED",
            interstitialClass to "com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL"
        )
    }
}
