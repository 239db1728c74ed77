package com.fyber.fairbid.plugin

/**
 * canonicalName names the network's fields in the generated InjectionStatus class; tpnName is the
 * network's own name.
 */
enum class MediationNetwork(val canonicalName: String, val tpnName: String) {
    APPLOVIN("applovin", "AppLovin"),
    CHARTBOOST("chartboost", "Chartboost"),
    IRONSOURCE("ironsource", "IronSource"),
    MINTEGRAL("mintegral", "Mintegral"),
    UNITYADS("unityads", "UnityAds"),
    VUNGLE("vungle", "Vungle"),
    PANGLE("pangle", "Pangle")
}
