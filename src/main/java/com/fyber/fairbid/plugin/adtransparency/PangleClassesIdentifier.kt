/*
 * Uses Javassist to find two Pangle SDK ad wrapper classes in a jar, one interstitial and one
 * rewarded, plus the AdInfo holder class they keep in a private field. The results go into this
 * object's readable properties. identifyClassesInJar drives the whole scan. It picks wrappers by
 * the methods they declare, then calls bindFrom on each wrapper, which uses tryFindAdInfoField and
 * detectAdInfoClass to find the AdInfo field. Each call reassigns every public property, to null
 * when nothing matches.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.Modifier

/**
 * A singleton, so every result from the last scan stays visible to every caller until the next
 * call to identifyClassesInJar replaces it.
 */
internal object PangleClassesIdentifier {

    /**
     * The setters are private, so these public results change only inside identifyClassesInJar.
     */
    var interstitialAdPangleDataClass: InterstitialAdPangleDataClass? = null
        private set
    var rewardedAdPangleDataClass: RewardedAdPangleDataClass? = null
        private set
    var adInfoPangleDataClass: AdInfoPangleDataClass? = null
        private set
    var interstitialAdInfoFieldName: String? = null
        private set
    var rewardedAdInfoFieldName: String? = null
        private set
    var creativeAdSlotGetterName: String? = null
        private set

    /**
     * These hold the wrapper classes found during the current scan and are used only inside this
     * object.
     */
    private var interstitialAd: CtClass? = null
    private var rewardedAd: CtClass? = null

    fun identifyClassesInJar(
        pool: ClassPool,
        allClassesInJar: List<String>,
        logger: (String, LogLevel) -> Unit
    ) {
        // The sequence is lazy, so pool.get runs only as the loop below consumes it. Names must be
        // in dotted form: "com.bytedance.sdk.openadsdk.A.class" becomes
        // "com.bytedance.sdk.openadsdk.A", but a slash-separated path does not pass the filter.
        val sdkClasses = allClassesInJar.asSequence()
            .filter { it.contains("com.bytedance.sdk.openadsdk") }
            .map { it.removeSuffix(".class") }
            .mapNotNull { className ->
                // Classes that cannot be loaded from the pool are skipped.
                runCatching { pool.get(className) }.getOrNull()
            }

        // The object keeps state between calls, so both wrappers and their AdInfo field names are
        // reset to give each scan a fresh first-match search.
        interstitialAd = null
        rewardedAd = null
        interstitialAdInfoFieldName = null
        rewardedAdInfoFieldName = null

        // The first class that matches each check wins, and any later class that also matches is
        // ignored. The result depends on the order of allClassesInJar.
        for (ct in sdkClasses) {
            val methods = ct.declaredMethods
            if (interstitialAd == null && isInterstitial(methods)) {
                interstitialAd = ct
                logger("PangleClassesIdentifier - match: interstitial wrapper: ${ct.name}", LogLevel.INFO)
                // Skipping the rewarded check keeps a class already taken as the interstitial
                // wrapper from also becoming the rewarded one.
                continue
            }
            if (rewardedAd == null && isRewarded(methods)) {
                rewardedAd = ct
                logger("PangleClassesIdentifier - match: rewarded wrapper: ${ct.name}", LogLevel.INFO)
            }
        }

        interstitialAdPangleDataClass = interstitialAd?.let { InterstitialAdPangleDataClass(it) }
        rewardedAdPangleDataClass = rewardedAd?.let { RewardedAdPangleDataClass(it) }

        // Once one wrapper yields an AdInfo shape it is kept; the other wrapper then only
        // contributes its field name.
        var sharedAdInfo: AdInfo? = null

        // The Pair destructures into the field name and the detected AdInfo shape. A null result
        // from bindFrom leaves both values unset.
        bindFrom(logger, interstitialAd)?.let { (fieldName, adInfo) ->
            interstitialAdInfoFieldName = fieldName
            sharedAdInfo = adInfo
        }

        // The rewarded wrapper's AdInfo shape is used only when the interstitial wrapper produced
        // none.
        if (sharedAdInfo == null) {
            bindFrom(logger, rewardedAd)?.let { (fieldName, adInfo) ->
                rewardedAdInfoFieldName = fieldName
                sharedAdInfo = adInfo
            }
        } else {
            // The rewarded wrapper is still searched so its own field name is recorded, but its
            // AdInfo shape is discarded in favour of the interstitial one.
            rewardedAdInfoFieldName = bindFrom(logger, rewardedAd)?.first
        }

        // This stays null unless detectAdInfoClass found a creative getter, because creativeCt is
        // that getter's return type.
        creativeAdSlotGetterName = sharedAdInfo?.creativeCt?.let { findAdSlotGetterOnCreative(it) }

        adInfoPangleDataClass = sharedAdInfo?.let { adInfo ->
            AdInfoPangleDataClass(
                ctInfo = adInfo.infoCt,
                originalClassName = adInfo.infoCt.name,
                originalListGetterMethodName = adInfo.listGetterName,
                originalJsonObjectGetterMethodName = adInfo.jsonGetterName,
                originalCreativeGetterMethodName = adInfo.creativeGetterName,
                originalCreativeClassName = adInfo.creativeCt?.name
            )
        }

        // A wrapper found without an AdInfo field is only logged as a warning. The scan does not
        // fail.
        if (interstitialAd != null && interstitialAdInfoFieldName == null) {
            logger("PangleClassesIdentifier - Failed to find AdInfo field inside ${interstitialAd?.name}", LogLevel.WARN)
        }
        if (rewardedAd != null && rewardedAdInfoFieldName == null) {
            logger("PangleClassesIdentifier - Failed to find AdInfo field inside ${rewardedAd?.name}", LogLevel.WARN)
        }
        if (adInfoPangleDataClass == null) {
            logger("PangleClassesIdentifier - Could not derive AdInfoPangleDataClass (no creative/list/json on candidate)", LogLevel.WARN)
        }
    }

    // ----- detection heuristics -------------------------------------------------------------

    private fun hasShowActivity(methods: Array<CtMethod>) =
        methods.any { it.name == "show" && it.parameterTypes.size == 1 && it.parameterTypes[0].name == "android.app.Activity" }

    /**
     * This check and isRewarded are the same except for the callback type name. Each requires
     * show(Activity), a one-argument win, a three-argument loss, and a one-argument
     * setAdInteractionCallback.
     */
    private fun isInterstitial(methods: Array<CtMethod>): Boolean =
        hasShowActivity(methods) &&
            methods.any { it.name == "win" && it.parameterTypes.size == 1 } &&
            methods.any { it.name == "loss" && it.parameterTypes.size == 3 } &&
            methods.any { it.name == "setAdInteractionCallback" && it.parameterTypes.size == 1 && it.parameterTypes[0].name.contains("PAGInterstitialAdInteractionCallback") }

    private fun isRewarded(methods: Array<CtMethod>): Boolean =
        hasShowActivity(methods) &&
            methods.any { it.name == "win" && it.parameterTypes.size == 1 } &&
            methods.any { it.name == "loss" && it.parameterTypes.size == 3 } &&
            methods.any { it.name == "setAdInteractionCallback" && it.parameterTypes.size == 1 && it.parameterTypes[0].name.contains("PAGRewardedAdInteractionCallback") }

    /**
     * This records the getter names found on the AdInfo candidate. Any of them may be null, but
     * detectAdInfoClass guarantees that the creative getter or the list getter is present.
     */
    private data class AdInfo(
        val infoCt: CtClass,
        val creativeGetterName: String?,
        val creativeCt: CtClass?,
        val listGetterName: String?,
        val jsonGetterName: String?
    )

    // ----- wiring ---------------------------------------------------------------------------

    private fun privateFieldsOf(ct: CtClass) =
        ct.declaredFields.filter { Modifier.isPrivate(it.modifiers) }

    /**
     * Walks all private fields of [ct] looking for one whose type is a Pangle AdInfo holder.
     * Returns the field name and the field type on the first match.
     */
    private fun tryFindAdInfoField(
        ct: CtClass,
        logger: (String, LogLevel) -> Unit
    ): Pair<String, CtClass>? {
        // Only fields declared in ct itself are checked, in declaration order, and non-private
        // fields are skipped.
        for (field in privateFieldsOf(ct)) {
            // An exception while resolving or inspecting a field type counts as "not an AdInfo"
            // rather than aborting the scan.
            val fieldType = runCatching { field.type }.getOrNull() ?: continue
            // detectAdInfoClass runs here and again in bindFrom, so a matching field logs its
            // candidate line twice.
            val info = runCatching { detectAdInfoClass(fieldType, logger) }.getOrNull()
            if (info != null) {
                logger("PangleClassesIdentifier - AdInfo field in ${ct.name} -> ${field.name}: ${fieldType.name}", LogLevel.INFO)
                // The first field whose type qualifies is returned, even if a later field would
                // also qualify.
                return field.name to fieldType
            }
        }
        return null
    }

    private fun bindFrom(logger: (String, LogLevel) -> Unit, adClass: CtClass?): Pair<String, AdInfo>? {
        val ad = adClass ?: return null
        // This returns null when there is no wrapper or the wrapper has no qualifying field. The
        // repeated detection on the next line is not wrapped in runCatching, so an exception there
        // propagates.
        val (fieldName, fieldType) = tryFindAdInfoField(ad, logger) ?: return null
        val adInfo = detectAdInfoClass(fieldType, logger) ?: return null
        return fieldName to adInfo
    }

    /** Detects zero-arg getters typical of an AdInfo holder: a Pangle creative model,
     *  a List/ArrayList, and an org.json.JSONObject. Returns null when neither a creative
     *  nor a list getter is present, i.e. the candidate is not a wrapper AdInfo. */
    private fun detectAdInfoClass(
        ctInfo: CtClass,
        logger: (String, LogLevel) -> Unit
    ): AdInfo? {
        val methods = ctInfo.declaredMethods
        // The creative getter is the first zero-argument method returning a non-primitive type
        // from the core.model package. Methods are checked in the order declaredMethods returns
        // them.
        val creativeGetter = methods.firstOrNull {
            it.parameterTypes.isEmpty() &&
                !it.returnType.isPrimitive &&
                it.returnType.name.startsWith("com.bytedance.sdk.openadsdk.core.model.")
        }
        val listGetter = methods.firstOrNull {
            it.parameterTypes.isEmpty() &&
                (it.returnType.name == "java.util.List" || it.returnType.name == "java.util.ArrayList")
        }
        // The simpleName fallback also accepts a JSONObject class from any package.
        val jsonGetter = methods.firstOrNull {
            it.parameterTypes.isEmpty() &&
                (it.returnType.name == "org.json.JSONObject" || it.returnType.simpleName == "JSONObject")
        }

        // For example, a class whose only zero-argument getter returns JSONObject is rejected
        // here, because a JSON getter alone does not qualify it.
        if (creativeGetter == null && listGetter == null) return null

        logger(
            "PangleClassesIdentifier - AdInfo candidate=${ctInfo.name}, " +
                "creativeGetter=${creativeGetter?.name}, listGetter=${listGetter?.name}, jsonGetter=${jsonGetter?.name}",
            LogLevel.INFO
        )
        // creativeCt is the creative getter's return type, which findAdSlotGetterOnCreative later
        // searches for an AdSlot getter.
        return AdInfo(
            infoCt = ctInfo,
            creativeGetterName = creativeGetter?.name,
            creativeCt = creativeGetter?.returnType,
            listGetterName = listGetter?.name,
            jsonGetterName = jsonGetter?.name
        )
    }

    /** Name of the zero-arg getter on the creative model that returns an AdSlot, or null. */
    private fun findAdSlotGetterOnCreative(creative: CtClass): String? =
        creative.declaredMethods
            .firstOrNull { m ->
                m.parameterTypes.isEmpty() &&
                    m.returnType.name == "com.bytedance.sdk.openadsdk.AdSlot"
            }?.name
}
