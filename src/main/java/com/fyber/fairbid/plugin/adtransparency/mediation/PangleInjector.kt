/*
 * Instruments the Pangle interstitial and rewarded ad classes so that each call to show(Activity,
 * ...) captures the ad's code id and JSON info and passes them to a Pangle interceptor. transform
 * first has PangleClassesIdentifier locate the ad classes, the info class, the field names and the
 * getter names in the jar. It then reads those results back from the identifier's shared state.
 * Each ad type is injected only when the info class, its ad class and its info field name were all
 * found. Two per-type flags record success, and together they mark the network as fully
 * transformed.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.AdInfoPangleDataClass
import com.fyber.fairbid.plugin.adtransparency.PangleClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import javassist.ClassPool
import javassist.CtClass

class PangleInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {

    override val network = MediationNetwork.PANGLE

    /**
     * Empty because the target classes are found by PangleClassesIdentifier during transform, not
     * listed by name.
     */
    override val classesToTransform: Set<String> = emptySet()

    /**
     * The flags live on the instance, so after one transform call succeeds for a type, that type
     * stays true for later calls.
     */
    private var isInterstitialTransformed = false
    private var isRewardedTransformed = false

    override val isNetworkFullyTransformed: Boolean
        get() = isInterstitialTransformed && isRewardedTransformed

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        // A set, so if both ad types resolve to the same CtClass it is returned only once.
        val modified = mutableSetOf<CtClass>()

        // The identifier values read below come from this call, so it must run first.
        PangleClassesIdentifier.identifyClassesInJar(pool, allClassesInJar, logger)

        val adInfo = PangleClassesIdentifier.adInfoPangleDataClass
        val interstitialClass = PangleClassesIdentifier.interstitialAdPangleDataClass?.ctClassInterstitialAd
        val rewardedClass = PangleClassesIdentifier.rewardedAdPangleDataClass?.ctClassRewardedAd

        val interstitialInfoField = PangleClassesIdentifier.interstitialAdInfoFieldName
        val rewardedInfoField = PangleClassesIdentifier.rewardedAdInfoFieldName

        // Interstitial injection
        if (adInfo != null && interstitialClass != null && interstitialInfoField != null) {
            // Javassist rejects edits to a frozen class, so the class is defrosted before
            // injection.
            defrostIfFrozen(interstitialClass)
            if (injectViaAdInfoField(interstitialClass, interstitialInfoField, adInfo, "interstitial")) {
                modified.add(interstitialClass)
                isInterstitialTransformed = true
            }
        }

        // Rewarded injection
        if (adInfo != null && rewardedClass != null && rewardedInfoField != null) {
            defrostIfFrozen(rewardedClass)
            if (injectViaAdInfoField(rewardedClass, rewardedInfoField, adInfo, "rewarded")) {
                modified.add(rewardedClass)
                isRewardedTransformed = true
            }
        }

        return modified.toList()
    }

    /**
     * Injects capture code at the start of show(android.app.Activity, ...), reading the ad's info field
     */
    private fun injectViaAdInfoField(
        adClass: CtClass,
        infoFieldName: String,
        adInfo: AdInfoPangleDataClass,
        adType: String
    ): Boolean {
        // Takes the first declared show whose first parameter is android.app.Activity; overloads
        // with any other first parameter are ignored.
        val show = adClass.declaredMethods.firstOrNull {
            it.name == "show" && it.parameterTypes.isNotEmpty() && it.parameterTypes[0].name == "android.app.Activity"
        }
        if (show == null) {
            logger("$TAG - Cannot inject - '${adClass.name}.show(android.app.Activity, ...)' not found", LogLevel.WARN)
            return false
        }
        // A method already marked by markSnooped counts as a success without reinjection, so the
        // capture code is never inserted twice.
        if (show.wasAlreadyVisited()) {
            logger("$TAG - '${adClass.name}.${show.name}' already injected", LogLevel.INFO)
            transformedClasses.add(adClass.name)
            return true
        }

        val code = buildInjectionCode(
            infoClassName = adInfo.originalClassName,
            infoFieldName = infoFieldName,
            creativeGetter = adInfo.originalCreativeGetterMethodName,
            listGetter = adInfo.originalListGetterMethodName,
            jsonGetter = adInfo.originalJsonObjectGetterMethodName,
            creativeFqn = adInfo.originalCreativeClassName,
            adSlotGetter = PangleClassesIdentifier.creativeAdSlotGetterName,
            adType = adType
        )

        defrostIfFrozen(adClass)
        return try {
            // insertBefore compiles the source. A compile or insert error is caught below and
            // returns false, which leaves the type's flag unset.
            show.insertBefore(code)
            show.markSnooped()
            transformedClasses.add(adClass.name)
            true
        } catch (t: Throwable) {
            logger("$TAG - Cannot inject into ${adClass.name}.${show.name}: ${t.message}", LogLevel.WARN)
            false
        }
    }

    // Javassist source code
    private fun buildInjectionCode(
        infoClassName: String,
        infoFieldName: String,
        creativeGetter: String?,
        listGetter: String?,
        jsonGetter: String?,
        creativeFqn: String?,
        adSlotGetter: String?,
        adType: String
    ): String {
        // Builds Javassist source that is wrapped entirely in a try/catch of Throwable, so a
        // capture failure never interrupts show. Each lookup first tries a known getter and falls
        // back to reflection. Capture happens only when a code id is found.
        val sb = StringBuilder()
        sb.append("{ try { ")
        // Reads the field from the ad instance and types it as the info class, so the getter calls
        // that follow compile against it.
        sb.append("$infoClassName info = this.$infoFieldName; ")
        sb.append("if (info != null) { ")
        // creative
        sb.append("Object creative = null; ")
        if (!creativeGetter.isNullOrBlank()) {
            // With a null or blank getter this statement is omitted and creative stays null unless
            // the list fallback fills it.
            sb.append("try { creative = info.$creativeGetter(); } catch (Throwable ignored) {} ")
        }
        // fall back to the first element of the ad list
        if (!listGetter.isNullOrBlank()) {
            sb.append("if (creative == null) { ")
            sb.append("  java.util.List list = null; ")
            sb.append("  try { list = info.$listGetter(); } catch (Throwable ignored) {} ")
            // For a list of three creatives the first one is used; an empty or null list leaves
            // creative null.
            sb.append("  if (list != null && !list.isEmpty()) creative = list.get(0); ")
            sb.append("} ")
        }

        // adSlot via typed call ONLY if creativeType is known
        sb.append("Object adSlot = null; ")
        if (!creativeFqn.isNullOrBlank()) {
            if (!adSlotGetter.isNullOrBlank()) {
                // The typed call is emitted only when both the creative class name and the getter
                // are known. A null creative throws inside the try, so adSlot simply stays null.
                sb.append("try { adSlot = (($creativeFqn)creative).$adSlotGetter(); } catch (Throwable ignored) {} ")
            }
        }

        // still null? scan creative methods (only when creative != null)
        sb.append("if (adSlot == null && creative != null) { ")
        sb.append("  try { ")
        sb.append("    java.lang.reflect.Method[] ms = creative.getClass().getMethods(); ")
        sb.append("    for (int i = 0; i < ms.length; i++) { ")
        sb.append("      java.lang.reflect.Method m = ms[i]; ")
        sb.append("      if (m.getParameterTypes().length == 0 && ")
        // Matches by return-type name among public no-argument methods and uses the first match in
        // getMethods order.
        sb.append("          \"com.bytedance.sdk.openadsdk.AdSlot\".equals(m.getReturnType().getName())) { ")
        sb.append("        adSlot = m.invoke(creative, new Object[]{}); ")
        sb.append("        break; ")
        sb.append("      } ")
        sb.append("    } ")
        sb.append("  } catch (Throwable ignored) {} ")
        sb.append("} ")

        sb.append("String codeId = null; ")
        sb.append("try { if (adSlot != null) { ")
        // Looks up the public no-argument getCodeId reflectively; String.valueOf turns a
        // non-string id, such as a number, into text.
        sb.append("  java.lang.reflect.Method g = adSlot.getClass().getMethod(\"getCodeId\", new java.lang.Class[]{}); ")
        sb.append("  Object cid = g.invoke(adSlot, new Object[]{}); if (cid != null) codeId = String.valueOf(cid); ")
        sb.append("}} catch (Throwable ignored) {} ")

        // json extract
        sb.append("String json = null; ")
        if (!jsonGetter.isNullOrBlank()) {
            sb.append("try { Object jo = info.$jsonGetter(); if (jo != null) json = String.valueOf(jo); } catch (Throwable ignored) {} ")
        }
        sb.append("if (json == null) { ")
        sb.append("  try { ")
        sb.append("    java.lang.reflect.Method[] ims = info.getClass().getMethods(); ")
        sb.append("    for (int j = 0; j < ims.length; j++) { ")
        sb.append("      java.lang.reflect.Method im = ims[j]; ")
        sb.append("      if (im.getParameterTypes().length == 0) { ")
        sb.append("        Class rt = im.getReturnType(); ")
        sb.append("        String rn = rt.getName(); ")
        // The simple-name check also accepts a JSONObject class from another package.
        sb.append("        if (\"org.json.JSONObject\".equals(rn) || \"JSONObject\".equals(rt.getSimpleName())) { ")
        sb.append("          Object jo = im.invoke(info, new Object[]{}); ")
        sb.append("          if (jo != null) { json = String.valueOf(jo); break; } ")
        sb.append("        } ")
        sb.append("      } ")
        sb.append("    } ")
        sb.append("  } catch (Throwable ignored) {} ")
        sb.append("} ")

        // Without a code id nothing is captured, even when JSON was found. json may be null, and
        // adType is inlined as a literal such as "rewarded".
        sb.append("if (codeId != null) { ")
        sb.append("  com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor.INSTANCE.capture(codeId, \"$adType\", json); ")
        sb.append("} ")
        sb.append("} } catch (Throwable ignored) {} }")
        return sb.toString().toJavassist()
    }

    private fun defrostIfFrozen(clazz: CtClass) {
        // Does nothing for unfrozen classes. A failed defrost is only logged, so a later
        // insertBefore may still fail and be caught there.
        if (clazz.isFrozen) {
            try {
                clazz.defrost()
                logger("$TAG - defrosted '${clazz.name}'", LogLevel.DEBUG)
            } catch (t: Throwable) {
                logger("$TAG - defrost failed for '${clazz.name}': ${t.message}", LogLevel.WARN)
            }
        }
    }
}
