// Stand-in for the QuickTracking SDK's QtConfigure: set-up of the analytics SDK. No analytics
// service is reached from here; init only records that the SDK was initialised.
package com.quick.qt.commonsdk;

import android.content.Context;

public final class QtConfigure {
    private static volatile boolean initialized;

    private QtConfigure() {
    }

    public static void setCustomDomain(String primaryDomain, String standbyDomain) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setDebugKey(String key) {
    }

    public static void resetStorePath() {
    }

    public static void enableSDKMonitor(boolean enabled) {
    }

    public static void preInit(Context context, String appKey, String channel) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String secret) {
        initialized = true;
    }

    public static boolean getInitStatus() {
        return initialized;
    }
}
