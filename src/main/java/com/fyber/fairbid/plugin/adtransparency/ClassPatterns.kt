package com.fyber.fairbid.plugin.adtransparency

/**
 * The Chartboost SDK class shapes that ChartboostClassesIdentifier tells apart.
 */
internal enum class ClassPatterns {
    AD_SESSION_MANAGER,
    AD_MANAGER,
    APP_REQUEST,
    AD_UNIT,
    NONE
}
