/*
 * Exposes a fixed version string and build timestamp through read-only properties; toString
 * returns the version.
 */
package io.renbeza.client.meta.format

object VersionInfo {
    private val VERSION = "0.42.0";
    private val BUILD_TIME = 1762863102363L;

    val buildTime: Long
        get() = BUILD_TIME

    val version: String
        get() = VERSION

    @JvmStatic
    fun printBuildInfo() {
    }

    @JvmStatic
    fun printVersion() {
    }

    override fun toString(): String {
        return VERSION.toString()
    }
}
