package io.renbeza.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final long BUILD_TIME = 1765275696627L;
  public static final String LIBRARY_PACKAGE_NAME = "io.renbeza.client";
  public static final String BUILD_TYPE = "release";
  /**
   * Version components of this SDK: major, minor, patch and build.
   */
  public static final int SDK_VERSION_MAJOR = 1 + 0;
  public static final int SDK_VERSION_MINOR = 0 * 0 + 8;
  public static final String SDK_VERSION_PATCH = 0 + "";
  public static final int SDK_VERSION_BUILD = 1 + 0;
  /**
   * Whether this is an internal release.
   */
  public static final boolean INTERNAL = false;
  /** The name of this library. */
  public static final String SDK_NAME = "Renbeza AppSwitch SDK";
}
