/*
 * Constants for the util module's release build, including build index, build number and a target
 * SDK kept as a string; callers inline them at compile time.
 */
package io.renbeza.client.meta.util;

/** The util build info. */
public final class UtilBuildInfo {

    public static final boolean debug = false;
    public static final String utilModule = "io.renbeza.common.util";
    public static final String buildType = "release";
    public static final long buildTime = 1764833738617L;
    public static final int buildIndex = 0;
    public static final int buildNumber = 162;
    public static final String targetSdk = "35";
}
