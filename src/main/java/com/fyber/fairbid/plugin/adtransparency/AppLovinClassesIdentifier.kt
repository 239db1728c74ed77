/*
 * Scans a jar's class entries with Javassist for the AppLovin class that matches a
 * field-and-method shape, returning its name. Entries containing "com.applovin.impl" are loaded
 * from the given pool and tested in list order, and the first match wins. Lookup or processing
 * errors are logged and that entry is skipped.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.NotFoundException

object AppLovinClassesIdentifier {
    fun identifyAdEventNotifierClassInJar(
        pool: ClassPool,
        allClassesInJar: List<String>,
        logger: (String, LogLevel) -> Unit
    ): String {
        for (classLocation in allClassesInJar) {
            try {
                if (classLocation.contains("com.applovin.impl")
                    || classLocation.contains("com.applovin.impl.sdk.utils")
                ) {
                    // Entries are dotted names ending in ".class", so "com.applovin.impl.A.class"
                    // becomes "com.applovin.impl.A" for the pool lookup.
                    val candidateClass = pool.get(classLocation.removeSuffix(".class"))
                    if (
                        patternMatchForAdEventNotifierClass(
                            candidateClass,
                            logger
                        )
                    ) {
                        return candidateClass.name
                    }
                }
            } catch (e: NotFoundException) {
                logger("Class not found: $classLocation", LogLevel.WARN)
            } catch (e: Exception) {
                logger("Error processing class '$classLocation': ${e.message}", LogLevel.ERROR)
            }
        }
        // A sentinel string rather than null, so callers must compare against this text.
        return "Not Found"
    }

    // Heuristic: the notifier class starts with two boolean fields and declares more than 49 methods.
    private fun patternMatchForAdEventNotifierClass(
        clazz: CtClass,
        logger: (String, LogLevel) -> Unit
    ): Boolean {
        // The size check runs first, so indexes 0 and 1 are read only when both fields exist.
        return clazz.declaredFields.size > 1 && clazz.declaredFields[0].type.simpleName.contains("boolean") &&
                clazz.declaredFields[1].type.simpleName.contains("boolean") &&
                clazz.declaredMethods.size > 49
    }

}
