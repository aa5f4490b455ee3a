// Stand-in for the Xiaomi camera extensions' CaptureResultVendorTags: the vendor tags of capture
// results that the app reads. No device defines these names, so they read as absent.
package com.xiaomi.extensions.vendortag;

import android.hardware.camera2.CaptureResult;

public final class CaptureResultVendorTags {
    public static final CaptureResult.Key<Float> SAT_MIN_FOCUS_DISTANCE = key("SAT_MIN_FOCUS_DISTANCE", Float.class);
    public static final CaptureResult.Key<Byte> HDR_DETECTED = key("HDR_DETECTED", Byte.class);
    public static final CaptureResult.Key<Integer> HDR_MODE = key("HDR_MODE", Integer.class);

    private CaptureResultVendorTags() {
    }

    private static <T> CaptureResult.Key<T> key(String name, Class<T> type) {
        return new CaptureResult.Key<>("com.xiaomi.extensions.vendortag." + name, type);
    }
}
