// Stand-in for the Xiaomi camera extensions' CameraCharacteristicsVendorTags: the vendor tags of
// camera characteristics that the app reads. No device defines these names, so they read as absent.
package com.xiaomi.extensions.vendortag;

import android.hardware.camera2.CameraCharacteristics;

public final class CameraCharacteristicsVendorTags {
    public static final CameraCharacteristics.Key<String> MIVI_VERSION = key("MIVI_VERSION", String.class);
    public static final CameraCharacteristics.Key<float[]> SAT_ZOOM_RATIO_RANGE = key("SAT_ZOOM_RATIO_RANGE", float[].class);
    public static final CameraCharacteristics.Key<float[]> VIDEO_SAT_ZOOM_RANGE = key("VIDEO_SAT_ZOOM_RANGE", float[].class);
    public static final CameraCharacteristics.Key<float[]> VIDEO_FRONT_SAT_ZOOM_RANGE = key("VIDEO_FRONT_SAT_ZOOM_RANGE", float[].class);
    public static final CameraCharacteristics.Key<Integer> XIAOMI_YUV_FORMAT = key("XIAOMI_YUV_FORMAT", Integer.class);

    private CameraCharacteristicsVendorTags() {
    }

    private static <T> CameraCharacteristics.Key<T> key(String name, Class<T> type) {
        return new CameraCharacteristics.Key<>("com.xiaomi.extensions.vendortag." + name, type);
    }
}
