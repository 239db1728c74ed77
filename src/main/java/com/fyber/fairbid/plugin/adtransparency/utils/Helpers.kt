package com.fyber.fairbid.plugin.adtransparency.utils

object Helpers {

    /**
     * Returns the matched version, or its pre-release label (alpha, beta, rc) when it has one.
     *
     * If version does not match the pattern, return other.
     */
    fun sanitizeVersion(version: String): String {
        // regex pattern for "major.minor.patch-build"
        val pattern = """\d+(?:(?:\.\d+)+)?(?:-(alpha|beta|rc)(?:\d+)?)?""".toRegex()

        val result = pattern.matchEntire(version) ?: return "other"

        // Group 0, the whole match, is always present, and group 1 only with a label. "1.2.3"
        // gives "1.2.3", "1.2.3-rc1" gives "rc", and "1.2-SNAPSHOT" gives "other".
        val matchedGroups = result.groups.filterNotNull()
        return when (matchedGroups.size) {
            1 -> {
                result.groups.first()?.value ?: "other"
            }
            2 -> {
                result.groups.last()?.value ?: "other"
            }
            else -> "other"
        }
    }
}
