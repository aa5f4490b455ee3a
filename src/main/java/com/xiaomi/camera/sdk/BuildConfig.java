package com.xiaomi.camera.sdk;

/**
 * The camera SDK's build constants. MiCamera names this class only as the (ignored) target of a
 * static field read; the extensions' VERSION_CODE lives in their own BuildConfig.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.xiaomi.camera.sdk";
}
