package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod

/**
 * Base of the per-network injectors: each finds its network's SDK classes in a jar and rewrites
 * them.
 */
abstract class Injector(protected val logger: (String, LogLevel) -> Unit) {

    protected val TAG: String = javaClass.simpleName

    abstract val network: MediationNetwork

    abstract val classesToTransform: Set<String>

    /** Names of the classes transformed so far. */
    val transformedClasses = mutableSetOf<String>()

    /** Versions of the network's Maven entries seen in the build. */
    val versions = mutableSetOf<String>()

    val hasMultipleMavenEntries: Boolean
        get() = TpnMappings.packageToTpn.count { it.second == network } > 1

    open val isNetworkFullyTransformed: Boolean
        get() = transformedClasses.containsAll(classesToTransform)

    abstract fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass>

    /**
     * Injects into the method that methodProvider finds, once: a method marked by an earlier pass
     * is left as it is. Returns the class, or null when the method is missing.
     */
    fun injectMethod(
        cls: CtClass,
        methodProvider: (CtClass) -> Pair<String, CtMethod?>,
        injection: (CtMethod, CtClass) -> Unit
    ): CtClass? {
        val (methodName, method) = methodProvider(cls)
        if (method == null) {
            if (methodName != "dontlog") {
                logger("$TAG - Cannot inject - method '$methodName' not found in '${cls.name}'", LogLevel.WARN)
            }
            return null
        }
        if (method.wasAlreadyVisited()) {
            logger("$TAG - '${cls.name}.$methodName' was already injected", LogLevel.INFO)
        } else {
            injection(method, cls)
            method.markSnooped()
        }
        transformedClasses.add(cls.name)
        return cls
    }

    @JvmName("injectMethodInto")
    fun CtClass.injectMethod(
        methodProvider: (CtClass) -> Pair<String, CtMethod?>,
        injection: (CtMethod, CtClass) -> Unit
    ): CtClass? = injectMethod(this, methodProvider, injection)
}
