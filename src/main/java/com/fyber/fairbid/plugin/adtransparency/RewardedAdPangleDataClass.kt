/*
 * Holds the Javassist class for a Pangle rewarded ad.
 */
package com.fyber.fairbid.plugin.adtransparency

import javassist.CtClass

data class RewardedAdPangleDataClass(
    val ctClassRewardedAd: CtClass
)
