package io.renbeza.client.meta.util

/**
 * A version as major.minor.patch plus a build number. The patch keeps its text (e.g. "00" or
 * "3-rc1"); ordering uses its leading number, see [toInt].
 */
data class Version(val major: Int, val minor: Int, val patch: String, val build: Int = 0) : Comparable<Version> {

    /**
     * Fields compare in order: major, minor, patch number, then build, which only breaks ties.
     */
    override fun compareTo(other: Version): Int =
        compareValuesBy(this, other, { it.major }, { it.minor }, { toInt(it.patch) }, { it.build })

    /**
     * "name major.minor.patch", each number zero-padded to the given digits; the patch suffix is
     * the part after its first dash.
     */
    fun format(
        name: String?,
        majorDigits: Int? = null, minorDigits: Int? = null, patchDigits: Int? = null, includePatchSuffix: Boolean = true,
        buildTime: Long? = null, includeBuildTime: Boolean = buildTime != null,
        buildGitSha: String? = null, includeBuildGitSha: Boolean = buildGitSha != null
    ): String {
        // padStart never truncates: 123 padded to 2 digits stays "123", and null digits means no
        // padding.
        fun pad(value: Any, digits: Int?) = value.toString().padStart(digits ?: 0, '0')
        // For patch "3-rc1" the number is "3" and the suffix is "rc1"; without a dash the whole
        // patch is the number and the suffix is empty.
        val patchNumber = patch.substringBefore(DASH)
        val suffix = patch.substringAfter(DASH, "")
        val text = StringBuilder()
        if (name != null) text.append(name).append(' ')
        text.append(pad(major, majorDigits)).append(DOT).append(pad(minor, minorDigits)).append(DOT).append(pad(patchNumber, patchDigits))
        if (includePatchSuffix && suffix.isNotEmpty()) text.append(DASH).append(suffix)
        if (includeBuildTime && buildTime != null) text.append(' ').append(buildTime)
        if (includeBuildGitSha && buildGitSha != null) text.append(' ').append(buildGitSha)
        return text.toString()
    }

    /**
     * Unlike format, this keeps the whole patch text, suffix included, and leaves out the build.
     */
    override fun toString(): String = "$major$DOT$minor$DOT$patch"

}

/**
 * Splits into at most [limit] parts and pads the result with nulls up to [limit] parts.
 */
fun String.splitPadded(limit: Int, delimiter: String): List<String?> {
    val parts: List<String?> = split(delimiter, limit = limit)
    // Example: "1.2".splitPadded(3, ".") gives ["1", "2", null]; because of the limit, the last
    // part keeps any further delimiters.
    return parts + arrayOfNulls<String>(limit - parts.size)
}
