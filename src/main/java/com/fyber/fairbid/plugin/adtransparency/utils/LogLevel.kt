/*
 * Lets injection code use Gradle's log levels under a local name.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

typealias LogLevel = org.gradle.api.logging.LogLevel
