package com.drarenex.photorecovery;

/**
 * What the Android build tool generates for a debug build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
