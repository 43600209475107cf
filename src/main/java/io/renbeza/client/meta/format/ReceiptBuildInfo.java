/*
 * Constants for the receipt module's release build; being compile-time constants, callers inline
 * them and must be recompiled to see changes.
 */
package io.renbeza.client.meta.format;

/** The receipt build info. */
public final class ReceiptBuildInfo {

    public static final boolean debug = false;
    public static final String receiptModule = "io.renbeza.common.receipt";
    public static final String buildType = "release";
    public static final long buildTime = 1762863102363L;
    public static final String version = "0.42.0";
}
