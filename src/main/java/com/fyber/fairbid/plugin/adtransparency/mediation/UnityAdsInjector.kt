/*
 * Rewrites Unity Ads webview classes so that a call into the Unity Ads interceptor runs at the
 * start of one event method per class. transform takes every jar entry under the
 * com.unity3d.services.core.webview package, strips ".class", loads the class from the pool, and
 * passes it to transformOp. transformOp finds the method by its parameter types and inserts the
 * call through injectMethod. A class is returned only when transformOp gives a non-null result.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.Modifier

internal class UnityAdsInjector(
    logger: (String, LogLevel) -> Unit
) : Injector(logger = logger) {

    override val network: MediationNetwork = MediationNetwork.UNITYADS

    override val classesToTransform: Set<String> get() = emptySet()

    /**
     * Depends only on the base class's transformedClasses being non-empty, so one recorded class
     * is enough to make it true.
     */
    override val isNetworkFullyTransformed: Boolean get() = transformedClasses.isNotEmpty()

    /**
     * The method is matched by its signature, not its name, and the first declared match wins.
     * When nothing matches, the retriever yields "dontlog" paired with a null method.
     */
    private fun transformOp(
        webViewAppClass: CtClass
    ): CtClass? {
        // Looks up the non-abstract method taking (Enum, Enum, Object[])
        val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { cc: CtClass ->
            val captureEventMethod = cc.declaredMethods.firstOrNull { method ->
                method.parameterTypes.size == 3 && method.parameterTypes[0].name == "java.lang.Enum" &&
                        method.parameterTypes[1].name == "java.lang.Enum" && method.parameterTypes[2].name == "java.lang.Object[]" && !Modifier.isAbstract(method.modifiers)
            }
            captureEventMethod?.let { Pair(it.name, it) } ?: Pair("dontlog", null)
        }

        // insertBefore puts the capture call ahead of the method's own body, so it runs on every
        // invocation. The class argument is ignored.
        val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod, _ ->
            ctMethod.insertBefore(
                """{
   com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor.INSTANCE.captureEvent(@1, @2, @3);
}""".toJavassist()
            )
        }

        return webViewAppClass.injectMethod(
            methodRetriever,
            injectBlock,
        )
    }

    override fun transform(
        pool: ClassPool,
        allClassesInJar: List<String>
    ): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()

        // The filter runs on raw entry names, and substringBefore leaves names that have no
        // ".class" unchanged.
        allClassesInJar.filter { className ->
            className.startsWith("com.unity3d.services.core.webview")
        }.map { className ->
            className.substringBefore(".class")
        }.forEach { className ->
            pool.getOrNull(className)?.let { ctClass ->
                transformOp(
                    webViewAppClass = ctClass
                )?.let {
                    // The loaded ctClass is collected, not the value transformOp returned. Names
                    // the pool cannot resolve are skipped without a log.
                    modifiedClasses += ctClass
                }
            }
        }
        // Only a warning is logged here; the caller still gets the possibly empty list.
        if (!isNetworkFullyTransformed) {
            logger("UnityAdsInjector - There are no transformed classes", LogLevel.WARN)
        }
        return modifiedClasses
    }
}
