/*
 * Creates, parses and formats Version values. Parsing splits on a delimiter and reads major and
 * minor as integers, trying decimal, then hexadecimal, each with a fallback to the part before a
 * dash, returning null if either fails; buildVersionString separately tags a patch string with
 * build type, internal and snapshot flags.
 */
package io.renbeza.client.meta.util

const val DOT: String = "."
const val DASH: String = "-"

fun createVersion(major: Int, minor: Int, patch: Int, patchSuffix: String? = null, build: Int = 0) =
    createVersion(major, minor, patch.toString(), patchSuffix, build)

fun createVersion(major: Int, minor: Int, patch: String = "", patchSuffix: String? = null, build: Int = 0): Version {
    // Example: patch 3 with suffix "rc1" gives "3-rc1"; a null or blank suffix leaves "3".
    val fullPatch = if (!patchSuffix.isNullOrBlank()) "$patch-$patchSuffix" else patch
    return Version(major, minor, fullPatch, build)
}

fun toInt(value: String?): Int =
    parseInteger(value) ?: 0

fun parseVersion(version: String, delimiter: String = DOT): Version? {
    val (major, minor, patch, build) = version.splitPadded(4, delimiter)
    val majVal = parseInteger(major)
    val minVal = parseInteger(minor)
    // A null patch becomes "0" and a null or unreadable build becomes 0; an unreadable major or
    // minor, as in "x.5", makes the result null.
    return if (majVal != null && minVal != null) Version(majVal, minVal, patch ?: "0", toInt(build)) else null
}

/**
 * Parses decimal first and falls back to hexadecimal.
 */
fun parseInteger(value: String?): Int? =
    parseNumber(value, 10) ?: parseNumber(value, 16)

/**
 * Falls back to the part before the first dash if the whole value cannot be parsed.
 */
fun parseNumber(value: String?, radix: Int): Int? =
    if (value != null) try {
        // Example: "12-beta" fails whole and gives 12 from its first part; through parseInteger,
        // "1f" fails in decimal and gives 31 in hexadecimal.
        value.toInt(radix)
    } catch (e: Exception) {
        try {
            value.split(DASH)[0].toInt(radix)
        } catch (e2: Exception) {
            null
        }
    } else null

fun buildVersionString(patch: String?, buildType: String?, isInternal: Boolean? = false, isSnapshot: Boolean = patch?.contains("snapshot", ignoreCase = true) ?: false): String {
    var patchVal = patch ?: ""
    if (patchVal.isBlank()) patchVal = "0"
    // Example: patch "3-SNAPSHOT", build type "debug" and internal true build the suffix "dis",
    // strip the snapshot tag and return "3-dis"; a "release" build with no flags returns just the
    // patch.
    var verSuffix = if (buildType != null && !buildType.equals("release", ignoreCase = true)) "${buildType[0].lowercase()}" else ""
    if (isInternal == true) verSuffix += "i"
    if (isSnapshot) {
        verSuffix += "s"
        patchVal = patchVal.replace(Regex("-snapshot", RegexOption.IGNORE_CASE), "")
    }
    if (verSuffix.isNotBlank()) patchVal = "$patchVal-$verSuffix"
    return patchVal
}

fun String.formatVersion(
    name: String?,
    majorDigits: Int? = null, minorDigits: Int? = null, patchDigits: Int? = null, includePatchSuffix: Boolean = true,
    buildTime: Long? = null, includeBuildTime: Boolean = buildTime != null,
    buildGitSha: String? = null, includeBuildGitSha: Boolean = buildGitSha != null
): String? = parseVersion(this)?.format(
    name = name,
    majorDigits = majorDigits, minorDigits = minorDigits, patchDigits = patchDigits, includePatchSuffix = includePatchSuffix,
    buildTime = buildTime, includeBuildTime = includeBuildTime,
    buildGitSha = buildGitSha, includeBuildGitSha = includeBuildGitSha
)
