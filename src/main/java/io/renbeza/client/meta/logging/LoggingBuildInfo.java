/*
 * Constants for the logging module's release build; being compile-time constants, callers inline
 * them and must be recompiled to see changes.
 */
package io.renbeza.client.meta.logging;

/** The logging build info. */
public final class LoggingBuildInfo {

    public static final boolean debug = false;
    public static final String loggingModule = "io.renbeza.common.logging";
    public static final String buildType = "release";
    public static final long buildTime = 1763727658944L;
    public static final String version = "0.85.0";
}
