/*
 * Scans Chartboost SDK implementation classes in a jar with Javassist and sorts each one into one
 * of four roles by its constructor signature and member counts. Each match is kept in this
 * singleton's mutable properties. After the scan, the roles are linked as a chain: session manager
 * to ad manager, ad manager to app request, and app request to ad unit. For each link it records
 * the name of a public field on the first class that holds the next one. identifyClassesInJar must
 * run before the fieldToAccess properties are read.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.Modifier
import javassist.NotFoundException

object ChartboostClassesIdentifier {

    /**
     * Each slot holds the last class, in list order, that matched its role. Slots are never
     * cleared at the start of a scan, so a repeated call keeps earlier results for roles it does
     * not find again.
     */
    var adSessionManagerClassForCB: CtClass? = null
    var adManagerClassForCB: CtClass? = null
    var appRequestClassForCB: CtClass? = null
    var adUnitClassForCB: CtClass? = null

    /**
     * Field names linking one role to the next. A name is null when either class of the pair is
     * missing or the first class has no public field of the second's type.
     */
    var fieldToAccessAdSessionManager: String? = null
    var fieldToAccessAppRequest: String? = null
    var fieldToAccessAdUnit: String? = null

    fun identifyClassesInJar(
        pool: ClassPool,
        allClassesInJar: List<String>,
        logger: (String, LogLevel) -> Unit
    ) {
        allClassesInJar.forEach { classNameWithExtension ->
            try {
                // Entries are treated as dotted class names ending in ".class". For example,
                // "com.chartboost.sdk.impl.Foo.class" becomes "com.chartboost.sdk.impl.Foo" before
                // the pool lookup; entries outside that package are skipped.
                if (classNameWithExtension.contains("com.chartboost.sdk.impl")) {
                    val className = classNameWithExtension.removeSuffix(".class")
                    val ctClass = pool.get(className)

                    when (matchClassPattern(ctClass, logger)) {
                        ClassPatterns.AD_SESSION_MANAGER -> {
                            adSessionManagerClassForCB = ctClass
                        }

                        ClassPatterns.AD_MANAGER -> {
                            adManagerClassForCB = ctClass
                        }

                        ClassPatterns.APP_REQUEST -> {
                            appRequestClassForCB = ctClass
                        }

                        ClassPatterns.AD_UNIT -> {
                            adUnitClassForCB = ctClass
                        }

                        ClassPatterns.NONE -> {

                        }
                    }
                }
            } catch (e: NotFoundException) {
                // A failed lookup or check is logged and the loop goes on, so one unreadable class
                // does not stop the scan of the rest.
                logger("Class not found: $classNameWithExtension", LogLevel.WARN)
            } catch (e: Exception) {
                logger("Error processing class '$classNameWithExtension': ${e.message}", LogLevel.ERROR)
            }
        }

        // This runs only after the loop, so all four roles are settled before the links between
        // them are searched.
        fieldToAccessAdSessionManager = getFieldFromClassForInjector(
            adSessionManagerClassForCB, adManagerClassForCB, logger
        )

        fieldToAccessAppRequest = getFieldFromClassForInjector(
            adManagerClassForCB, appRequestClassForCB, logger
        )

        fieldToAccessAdUnit = getFieldFromClassForInjector(
            appRequestClassForCB, adUnitClassForCB, logger
        )
    }

    private fun matchClassPattern(
        ctClass: CtClass,
        logger: (String, LogLevel) -> Unit,
    ): ClassPatterns {
        // Constructors are tried in declaration order, and the first one matching any pattern
        // decides the role. The order of checks also matters: a constructor that satisfies several
        // patterns gets the earliest one (session manager, app request, ad unit, then ad manager).
        ctClass.declaredConstructors.forEach { constructor ->
            val methods = ctClass.declaredMethods
            val fields = ctClass.declaredFields
            val constructorParams = constructor.parameterTypes

            logger(
                "Processing class ${ctClass.name} " +
                        "with ${constructorParams.size} constructor parameters " +
                        "and ${ctClass.fields.size} fields",
                LogLevel.INFO
            )

            if (patternMatchForAdSessionManagerClass(constructorParams, fields)) {
                logger(
                    "ChartboostClassesIdentifier - Class ${ctClass.name} matches AD_SESSION_MANAGER pattern",
                    LogLevel.INFO
                )
                return ClassPatterns.AD_SESSION_MANAGER
            } else if (patternMatchForAppRequestClass(constructorParams)) {
                logger(
                    "ChartboostClassesIdentifier - Class ${ctClass.name} matches APP_REQUEST pattern",
                    LogLevel.INFO
                )
                return ClassPatterns.APP_REQUEST
            } else if (patternMatchForAdUnitClass(constructorParams)) {
                logger(
                    "ChartboostClassesIdentifier - Class ${ctClass.name} matches AD_UNIT pattern",
                    LogLevel.INFO
                )
                return ClassPatterns.AD_UNIT
            } else if (patternMatchForAdManagerClass(methods, fields, constructorParams)) {
                logger(
                    "ChartboostClassesIdentifier - Class ${ctClass.name} matches AD_MANAGER pattern",
                    LogLevel.INFO
                )
                return ClassPatterns.AD_MANAGER
            }
        }

        return ClassPatterns.NONE
    }

    // Matches on the leading constructor parameters plus the presence of Ad and AdCallback fields.
    private fun patternMatchForAdSessionManagerClass(
        constructorParams: Array<CtClass>,
        fields: Array<CtField>
    ): Boolean {

        // Needs at least seven parameters, but only indices 0 to 3 are inspected. Indices 0 and 1
        // must be Chartboost SDK types, index 2 must have an AtomicReference simple name and index
        // 3 a ScheduledExecutorService one. Both field types must also match exactly by fully
        // qualified name.
        if (constructorParams.size >= 7) {
            //param 0
            if (!constructorParams[0].isPrimitive &&
                constructorParams[0].packageName.startsWith("com.chartboost.sdk")
            ) {
                //param 1
                if (!constructorParams[1].isPrimitive &&
                    constructorParams[1].packageName.startsWith("com.chartboost.sdk")
                ) {
                    if (!constructorParams[2].isPrimitive &&
                        constructorParams[2].simpleName.contains("AtomicReference") &&
                        !constructorParams[3].isPrimitive &&
                        constructorParams[3].simpleName.contains("ScheduledExecutorService")
                    ) {
                        val hasAdField =
                            fields.any { field -> field.type.name == "com.chartboost.sdk.ads.Ad" }
                        val hasAdCallbackField =
                            fields.any { field ->
                                field.type.name == "com.chartboost.sdk.callbacks.AdCallback"
                            }

                        if (hasAdField && hasAdCallbackField) {
                            return true
                        }
                    }
                }
            }
        }

        return false
    }

    private fun patternMatchForAdManagerClass(
        methods: Array<CtMethod>,
        fields: Array<CtField>,
        constructorParams: Array<CtClass>
    ): Boolean {
        // Example: a 9-parameter constructor with 8 Chartboost-package types, "Mediation" at index
        // 7, 45 declared methods and 12 declared fields returns true. Both member ranges are
        // inclusive, so 51 methods or 9 fields would fail.
        if (constructorParams.size >= 9) {
            val chartboostParamCount = constructorParams.count { param ->
                !param.isPrimitive && param.packageName.startsWith("com.chartboost.sdk")
            }
            if (chartboostParamCount >= 8 &&
                !constructorParams[7].isPrimitive &&
                constructorParams[7].simpleName == "Mediation"
            ) {
                if (methods.size in 40..50) {
                    if (fields.size in 10..20) {
                        return true
                    }
                }
            }
        }

        return false
    }

    private fun patternMatchForAdUnitClass(constructorParams: Array<CtClass>): Boolean {

        // Types are compared by simple name only, so any class named String or Map counts,
        // whatever its package. A 25-parameter constructor needs at least 14 String parameters, at
        // least 2 Map parameters and at least one non-primitive type whose package contains
        // "chartboost".
        if (constructorParams.size >= 25) {

            val paramsOfTypeString = constructorParams.count { param ->
                param.simpleName == "String"
            }

            if (paramsOfTypeString >= 14) {

                val paramsOfTypeMap = constructorParams.count { param ->
                    param.simpleName == "Map"
                }
                if (paramsOfTypeMap >= 2) {

                    val hasChartboostParam = constructorParams.any { param ->
                        !param.isPrimitive && param.packageName.contains("chartboost")
                    }
                    if (hasChartboostParam) {
                        return true
                    }
                }
            }
        }

        return false
    }

    private fun patternMatchForAppRequestClass(constructorParams: Array<CtClass>): Boolean {

        // Needs exactly seven parameters in this order: int, String, String, two object types of
        // any kind, then boolean and boolean. Indices 1 and 2 need no primitive check, since no
        // primitive has the simple name String.
        if (constructorParams.size == 7) {
            if (constructorParams[0].isPrimitive &&
                constructorParams[0].simpleName == "int" &&
                constructorParams[1].simpleName == "String" &&
                constructorParams[2].simpleName == "String" &&
                !constructorParams[3].isPrimitive &&
                !constructorParams[4].isPrimitive &&
                constructorParams[5].isPrimitive &&
                constructorParams[5].simpleName == "boolean" &&
                constructorParams[6].isPrimitive &&
                constructorParams[6].simpleName == "boolean"
            ) {
                return true
            }
        }
        return false
    }

    private fun getFieldFromClassForInjector(
        fromClass: CtClass?,
        toType: CtClass?,
        logger: (String, LogLevel) -> Unit
    ): String? {
        // Returns null when either role was never identified, which leaves the matching
        // fieldToAccess property null.
        if (fromClass == null || toType == null) return null
        try {
            for (field in fromClass.declaredFields) {
                val isPublic = Modifier.isPublic(field.modifiers)
                // The type must be exactly the target class; a field declared as a supertype or
                // interface of it does not match.
                val matchesType = field.type == toType

                // Only public visibility is tested. The first declared field that passes wins, so
                // if two public fields share the type, the later one is ignored.
                if (isPublic && matchesType) {
                    val fieldName = field.name
                    logger(
                        "Field '$fieldName' of type ${toType.name} found in ${fromClass.name}",
                        LogLevel.INFO
                    )
                    return fieldName
                }
            }
            logger(
                "No public final field of type ${toType.name} found in ${fromClass.name}",
                LogLevel.WARN
            )
        } catch (e: Exception) {
            // Any failure while reading fields or their types is logged here, and the method falls
            // through to return null.
            logger(
                "Error finding public final field of type ${toType.name} in ${fromClass.name}: ${e.message}",
                LogLevel.ERROR
            )
        }

        return null
    }
}
