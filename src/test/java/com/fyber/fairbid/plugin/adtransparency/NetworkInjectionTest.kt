/*
 * Runs each network's stub SDK jar through the injection and checks the rewritten bytecode in one
 * of two ways. The first loads the output classes together with the runtime jar and reads what the
 * interceptor objects recorded; the second lists the calls and field reads in a rewritten method
 * with StubJars.callsIn. Each test also asserts, through reflection, that the network's Injector
 * reports itself fully transformed. The last test calls PangleClassesIdentifier directly to check
 * that a second scan recomputes its shared field names instead of keeping the earlier ones.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.getListOfClasses
import java.io.File
import javassist.ClassPool
import javassist.CtField
import javassist.Modifier
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NetworkInjectionTest {

    @TempDir
    lateinit var workDir: File

    private val stubs by lazy { StubJars(workDir) }

    /**
     * Reads the private transformers set of pairs from InjectionCommonProcess, takes the Injector
     * held second in each pair, and keeps the one whose network has the given canonical name;
     * single throws when none or several match.
     */
    private fun fullyTransformed(process: InjectionCommonProcess, canonicalName: String): Boolean {
        val transformers = InjectionCommonProcess::class.java.getDeclaredField("transformers").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (transformers.get(process) as Set<Pair<*, *>>)
            .map { it.second as com.fyber.fairbid.plugin.adtransparency.mediation.Injector }
            .single { it.network.canonicalName == canonicalName }.isNetworkFullyTransformed
    }

    @Test
    fun `AppLovin notifier hands the raw full response to processAd, once after a second pass`() {
        val input = stubs.jar("applovin-sdk-12.1.0")
        val process = stubs.process()
        stubs.run(process, input)
        assertTrue(fullyTransformed(process, "applovin"))
        // The input jar was rewritten in place: the next build sees it again and injects nothing twice.
        val output = stubs.run(stubs.process(), input)

        val loader = stubs.loader(output)
        val ad = loader.construct("com.applovin.impl.sdk.ad.AppLovinAdImpl", "{\"ad\":1}")
        // The static method a takes a null first argument and the ad; the injected code must hand
        // the ad's raw response to the interceptor.
        loader.loadClass("com.applovin.impl.sdk.utils.n").declaredMethods.single { it.name == "a" }.invoke(null, null, ad)
        // Exactly one recorded call with one argument, the JSON string given to the ad's
        // constructor.
        assertEquals(listOf(listOf("{\"ad\":1}")), stubs.recorded(loader, "applovin.AppLovinInterceptor"))
    }

    @Test
    fun `Chartboost show passes the ad type, the app request and the ad unit`() {
        val process = stubs.process()
        val output = stubs.run(process, stubs.jar("chartboost-sdk-9.7.0"))
        assertTrue(fullyTransformed(process, "chartboost"))

        val loader = stubs.loader(output)
        val mediation = loader.construct("com.chartboost.sdk.Mediation", "FairBid")
        // Each ad class is paired with the name of the ad type enum constant that the interceptor
        // must receive.
        listOf("Rewarded" to "REWARDED", "Interstitial" to "INTERSTITIAL").forEach { (adClass, adType) ->
            val ad = loader.construct("com.chartboost.sdk.ads.$adClass", "location-$adClass", null, mediation)
            ad.javaClass.getMethod("show").invoke(ad)
            // All calls land in the same interceptor under one loader, so the loop reads only the
            // last one.
            val (recordedType, appRequest, adUnit) = stubs.recorded(loader, "chartboost.ChartboostInterceptor").last()
            assertEquals(adType, recordedType.toString())
            val api = ad.javaClass.getMethod("getApi").invoke(ad)
            // The expected app request is reached through the api's field c and then that object's
            // field b; the identity check proves the injected code passes that same object.
            val expectedRequest = api.javaClass.getField("c").get(api).let { it.javaClass.getField("b").get(it) }
            assertTrue(expectedRequest === appRequest)
            // The ad unit must be the app request's field a, holding the location given to the
            // ad's constructor.
            assertTrue(appRequest!!.javaClass.getField("a").get(appRequest) === adUnit)
            assertEquals("location-$adClass", adUnit!!.javaClass.getField("location").get(adUnit))
        }
    }

    @Test
    fun `ironSource controller, its web client, its JavaScript interface and the message handler are rewritten`() {
        val process = stubs.process()
        val output = stubs.run(process, stubs.jar("mediationsdk-8.0.0"))
        assertTrue(fullyTransformed(process, "ironsource"))

        val controller = "com.ironsource.sdk.controller.WebController"
        // The SDK's own JavaScript interface, then the bridge that the constructor now ends with.
        val constructorCalls = stubs.callsIn(output, controller, "<init>")
        // Two addJavascriptInterface calls, the last of them at the very end of the constructor,
        // show that the bridge was added after the SDK's own interface.
        assertEquals(2, constructorCalls.count { it == "WebView.addJavascriptInterface" })
        assertEquals("WebView.addJavascriptInterface", constructorCalls.last())
        // The interceptor call comes first, so the injected code runs before the original body of
        // onPageFinished.
        assertEquals("IronSourceInterceptor.onPageFinished", stubs.callsIn(output, "$controller\$ViewClient", "onPageFinished").first())
        // The injected code reads the controller and mWebView fields and then calls the
        // interceptor, with no other calls in the method.
        assertEquals(
            listOf("controller", "mWebView", "IronSourceInterceptor.javascriptInterface"),
            stubs.callsIn(output, "$controller\$JSInterface", "onShowInterstitialSuccess")
        )

        val loader = stubs.loader(output)
        val handler = loader.construct("com.ironsource.sdk.controller.MessageHandler")
        // The handler's class name, the method name and both arguments must reach the interceptor
        // in that order.
        handler.javaClass.getMethod("messageHandler", String::class.java, String::class.java).invoke(handler, "show", "{}")
        assertEquals(
            listOf(listOf("com.ironsource.sdk.controller.MessageHandler", "messageHandler", "show", "{}")),
            stubs.recorded(loader, "ironsource.IronSourceInterceptor")
        )
    }

    @Test
    fun `Mintegral onCreate ends with pushMetadata`() {
        val process = stubs.process()
        val output = stubs.run(process, stubs.jar("reward-16.6.71"))
        assertTrue(fullyTransformed(process, "mintegral"))
        // The interceptor call comes after the call to the superclass onCreate.
        assertEquals(
            listOf("Activity.onCreate", "MintegralInterceptor.pushMetadata"),
            stubs.callsIn(output, "com.mbridge.msdk.reward.player.MBRewardVideoActivity", "onCreate")
        )
    }

    @Test
    fun `Unity Ads webview method reports its enum and object arguments`() {
        val process = stubs.process()
        val output = stubs.run(process, stubs.jar("unity-ads-4.9.2"))
        assertTrue(fullyTransformed(process, "unityads"))

        val loader = stubs.loader(output)
        val app = loader.construct("com.unity3d.services.core.webview.WebViewApp")
        // The first constant of each enum is enough, since the test checks only that the same
        // objects are passed through.
        val category = loader.loadClass("com.unity3d.services.core.webview.WebViewApp\$EventCategory").enumConstants[0]
        val eventId = loader.loadClass("com.unity3d.services.core.webview.WebViewApp\$EventId").enumConstants[0]
        val params = arrayOf<Any?>("placement", 1)
        // List equality compares arrays by identity, so the recorded params must be the very array
        // passed to sendEvent.
        app.javaClass.getMethod("sendEvent", Enum::class.java, Enum::class.java, Array<Any>::class.java)
            .invoke(app, category, eventId, params)
        assertEquals(listOf(listOf(category, eventId, params)), stubs.recorded(loader, "unityads.UnityAdsInterceptor"))
    }

    @Test
    fun `Vungle onPageFinished reports advertisement and placement`() {
        val process = stubs.process()
        val output = stubs.run(process, stubs.jar("vungle-ads-7.1.0"))
        assertTrue(fullyTransformed(process, "vungle"))

        // The injected code reads the advertisement and placement fields and then calls processAd,
        // with nothing else in the method.
        assertEquals(
            listOf("advertisement", "placement", "VungleInterceptor.processAd"),
            stubs.callsIn(output, "com.vungle.ads.internal.ui.VungleWebClient", "onPageFinished")
        )
    }

    @Test
    fun `Pangle show captures the code id, the ad type and the JSON of both wrappers`() {
        val process = stubs.process()
        val output = stubs.run(process, stubs.jar("ads-sdk-5.7.0.1"))
        assertTrue(fullyTransformed(process, "pangle"))

        val loader = stubs.loader(output)
        // Each wrapper gets its own slot code id; the interceptor must record that code id, the
        // lower-case ad type and the AdInfo's JSON as a string.
        listOf("Interstitial" to "interstitial", "Rewarded" to "rewarded").forEach { (wrapper, adType) ->
            val slot = loader.construct("com.bytedance.sdk.openadsdk.AdSlot", "code-$adType")
            val creative = loader.construct("com.bytedance.sdk.openadsdk.core.model.q", slot)
            val info = loader.construct("com.bytedance.sdk.openadsdk.core.model.AdInfo", creative, JSONObject("{\"id\":7}"))
            val ad = loader.construct("com.bytedance.sdk.openadsdk.PAG${wrapper}AdImpl", info)
            ad.javaClass.getMethod("show", android.app.Activity::class.java).invoke(ad, null)
            assertEquals(listOf("code-$adType", adType, "{\"id\":7}"), stubs.recorded(loader, "pangle.PangleInterceptor").last())
        }
    }

    @Test
    fun `a later Pangle scan skips a field of an unknown type and keeps no earlier AdInfo field`() {
        val input = stubs.jar("ads-sdk-5.7.0.1")
        val pool = stubs.pool(input)
        val logger = { message: String, logLevel: LogLevel -> stubs.logs += message to logLevel }
        // identifyClassesInJar stores what it finds in fields of the PangleClassesIdentifier
        // object, and these fields outlive the call, which is what this test examines.
        PangleClassesIdentifier.identifyClassesInJar(pool, input.getListOfClasses(), logger)
        val fieldName = PangleClassesIdentifier.interstitialAdInfoFieldName!!

        // The wrapper loses its AdInfo field and gains one whose type the pool does not hold.
        val wrapper = pool["com.bytedance.sdk.openadsdk.PAGInterstitialAdImpl"]
        // With its AdInfo field removed and a field added whose type exists only in a separate
        // pool, the interstitial wrapper offers no field that this pool can resolve as AdInfo.
        wrapper.removeField(wrapper.getDeclaredField(fieldName))
        wrapper.addField(CtField(ClassPool(false).makeClass("com.bytedance.missing.Type"), "unknown", wrapper).apply {
            modifiers = Modifier.PRIVATE
        })
        PangleClassesIdentifier.identifyClassesInJar(pool, input.getListOfClasses(), logger)
        assertNull(PangleClassesIdentifier.interstitialAdInfoFieldName)
        // The rewarded wrapper is unchanged and uses the same field name, so the second scan must
        // still find it there.
        assertEquals(fieldName, PangleClassesIdentifier.rewardedAdInfoFieldName)
        assertTrue(stubs.logs.any { it == "PangleClassesIdentifier - Failed to find AdInfo field inside ${wrapper.name}" to LogLevel.WARN })
    }
}
