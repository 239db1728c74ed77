package com.fyber.fairbid.plugin.adtransparency

import javassist.CtClass

/**
 * Holds the Javassist class of a Pangle AdInfo holder and the names of its getters.
 */
data class AdInfoPangleDataClass(
    val ctInfo: CtClass,
    val originalClassName: String,
    val originalListGetterMethodName: String?,
    val originalJsonObjectGetterMethodName: String?,
    val originalCreativeGetterMethodName: String?,
    val originalCreativeClassName: String?
)
