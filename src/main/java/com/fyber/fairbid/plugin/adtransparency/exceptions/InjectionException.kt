/*
 * Thrown when injection fails and the settings ask the build to fail.
 */
package com.fyber.fairbid.plugin.adtransparency.exceptions

class InjectionException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
