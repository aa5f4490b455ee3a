// Stand-in for the QuickTracking SDK's QtTrackAgent: event tracking and its collection switches.
// No analytics service is reached from here, so events are dropped.
package com.quick.qt.analytics;

import android.content.Context;

import java.util.Map;

public final class QtTrackAgent {
    private QtTrackAgent() {
    }

    public static void enableSDK() {
    }

    public static void disableActivityPageCollection() {
    }

    public static void enableFragmentPageCollection(boolean enabled) {
    }

    public static void setAutoEventEnabled(boolean enabled) {
    }

    public static void disableExposureCollection() {
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> properties) {
    }
}
