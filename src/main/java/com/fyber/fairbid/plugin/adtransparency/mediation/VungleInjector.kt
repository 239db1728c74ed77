/*
 * Patches the Vungle web client so that its onPageFinished(WebView, String) callback first hands
 * the advertisement and placement values to the Vungle interceptor. transform checks that the jar
 * lists the class, loads it from the pool, and lets injectMethod apply the insertion to the method
 * the retriever finds. The result holds the class when injectMethod returns non-null. Otherwise,
 * or when the class is absent, the result is empty, and absence is logged.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod

internal class VungleInjector(
    logger: (String, LogLevel) -> Unit
) : Injector(logger = logger) {

    override val network: MediationNetwork = MediationNetwork.VUNGLE

    override val classesToTransform: Set<String> get() = setOf(vungleWebClient)

    override fun transform(
        pool: ClassPool,
        allClassesInJar: List<String>
    ): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()

        // A substring test, so an entry like the name plus ".class" still counts. If the class
        // cannot be resolved, pool.get throws NotFoundException, and nothing catches it here.
        if (allClassesInJar.any { className -> className.contains(vungleWebClient) }) {
            // Looks up onPageFinished(WebView, String)
            val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { cc: CtClass ->
                val expectedMethodNameForPageFinished = "onPageFinished"
                val pageFinishedMethod = cc.declaredMethods.firstOrNull { method ->
                    method.name == expectedMethodNameForPageFinished && method.parameterTypes.size == 2 && method.parameterTypes[0].name == "android.webkit.WebView" && method.parameterTypes[1].simpleName == "String"
                }
                Pair(expectedMethodNameForPageFinished, pageFinishedMethod)
            }

            // Javassist compiles this source against the web client's scope, so advertisement and
            // placement must resolve there, or insertion fails.
            val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod, _ ->

                ctMethod.insertBefore(
                    """com.fyber.fairbid.adtransparency.interceptors.vungle.VungleInterceptor.INSTANCE.processAd(advertisement, placement);""".toJavassist()
                )
            }

            val vungleWebClientCtClass = pool.get(vungleWebClient)
            vungleWebClientCtClass.injectMethod(
                methodRetriever,
                injectBlock,
            )?.let { modifiedClasses += it }
        } else {
            logger("$TAG - Cannot inject - '$vungleWebClient' class is not in the processed jar", LogLevel.WARN)
        }
        return modifiedClasses
    }

    companion object {
        /**
         * This one name serves both to search the jar's entries and to load the class from the
         * pool.
         */
        private const val vungleWebClient = "com.vungle.ads.internal.ui.VungleWebClient"
    }
}
