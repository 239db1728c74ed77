/*
 * Holds the Javassist class for a Pangle interstitial ad.
 */
package com.fyber.fairbid.plugin.adtransparency

import javassist.CtClass

data class InterstitialAdPangleDataClass(
    val ctClassInterstitialAd: CtClass
)
