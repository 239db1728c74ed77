/*
 * Finds AppLovin's ad event notifier class in the jar and adds code at the start of one of its
 * methods, so the raw full response of an AppLovinAdImpl ad reaches AppLovinInterceptor. transform
 * gets the class name from AppLovinClassesIdentifier, then hands a method selector and an
 * injection block to injectMethod. A non-null result is recorded as modified and marks the network
 * as transformed.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.AppLovinClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod

/**
 * Injects into AppLovin's ad event notifier class so that the raw full ad response
 * of a displayed ad is passed to the AppLovin interceptor.
 */
class AppLovinInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {

    override val network: MediationNetwork = MediationNetwork.APPLOVIN
    /**
     * This is empty because the class to change is chosen inside transform through
     * AppLovinClassesIdentifier.
     */
    override val classesToTransform: Set<String> = setOf()

    override val isNetworkFullyTransformed: Boolean
        get() = networkFullyTransformed

    /**
     * Stays false until injectMethod returns a class, so a jar where the class or method is not
     * matched reports the network as not fully transformed.
     */
    private var networkFullyTransformed = false

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()

        val appLovinAdEventCallbackInvoker = AppLovinClassesIdentifier.identifyAdEventNotifierClassInJar(pool, allClassesInJar, logger)
        // Substring match against each class entry; if nothing matches, no class is changed and an
        // empty list is returned.
        val found = allClassesInJar.any { it.contains(appLovinAdEventCallbackInvoker) }
        if (found) {
            val adCallbackDispatcherCtClass = pool[appLovinAdEventCallbackInvoker]
            val methodRetriever = { ctClass: CtClass ->
                val expectedMethodName = "a"

                val method = ctClass.declaredMethods.firstOrNull {
                    // The name and both exact parameter types must match, so other overloads named
                    // a are skipped; with no match the pair carries a null method.
                    it.name == expectedMethodName &&
                            it.parameterTypes.size == 2 &&
                            it.parameterTypes[0].name == "com.applovin.sdk.AppLovinAdDisplayListener" &&
                            it.parameterTypes[1].name == "com.applovin.sdk.AppLovinAd"
                }
                expectedMethodName to method
            }

            // insertBefore runs the snippet ahead of the existing body; the instanceof check keeps
            // the cast from failing for other ad classes.
            val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod: CtMethod, _: CtClass ->
                val codeToInject = """
                    if (@2 instanceof com.applovin.impl.sdk.ad.AppLovinAdImpl) {
                           com.applovin.impl.sdk.ad.AppLovinAdImpl castAd = (com.applovin.impl.sdk.ad.AppLovinAdImpl) @2;
                           java.lang.String fullResponse = castAd.getRawFullResponse();
                           com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor.INSTANCE.processAd(fullResponse);
                       }
                """.trimIndent()

                ctMethod.insertBefore(codeToInject.toJavassist())
            }
            injectMethod(adCallbackDispatcherCtClass, methodRetriever, injectBlock)?.let {
                modifiedClasses.add(it)
                networkFullyTransformed = true
            }
        }
        return modifiedClasses
    }
}
