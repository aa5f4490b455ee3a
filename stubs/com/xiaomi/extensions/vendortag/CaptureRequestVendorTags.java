// Stand-in for the Xiaomi camera extensions' CaptureRequestVendorTags: the vendor tags of capture
// requests that the app writes. No device defines these names, so they are never written.
package com.xiaomi.extensions.vendortag;

import android.hardware.camera2.CaptureRequest;

public final class CaptureRequestVendorTags {
    public static final CaptureRequest.Key<Integer> SESSION_OPERATION = key("SESSION_OPERATION", Integer.class);
    public static final CaptureRequest.Key<Integer> PREVIEW_MIRROR = key("PREVIEW_MIRROR", Integer.class);
    public static final CaptureRequest.Key<Integer> UHDR_ENABLED = key("UHDR_ENABLED", Integer.class);
    public static final CaptureRequest.Key<Integer> BEAUTY_SKIN_SMOOTH = key("BEAUTY_SKIN_SMOOTH", Integer.class);
    public static final CaptureRequest.Key<Integer> BEAUTY_SLIM_FACE_RATIO = key("BEAUTY_SLIM_FACE_RATIO", Integer.class);
    public static final CaptureRequest.Key<String> BOKEH_F_NUMBER = key("BOKEH_F_NUMBER", String.class);
    public static final CaptureRequest.Key<Integer> BOKEH_ENABLE = key("BOKEH_ENABLE", Integer.class);
    public static final CaptureRequest.Key<Byte> DEPURPLE_ENBALE = key("DEPURPLE_ENBALE", Byte.class);
    public static final CaptureRequest.Key<Integer> DEVICE_ORIENTATION = key("DEVICE_ORIENTATION", Integer.class);
    public static final CaptureRequest.Key<Integer> HDR_MODE = key("HDR_MODE", Integer.class);
    public static final CaptureRequest.Key<Byte> HDR_VIDEO_MODE = key("HDR_VIDEO_MODE", Byte.class);
    public static final CaptureRequest.Key<Integer> MFNR_ENBALE = key("MFNR_ENBALE", Integer.class);
    public static final CaptureRequest.Key<Integer> NIGHT_ENABLE = key("NIGHT_ENABLE", Integer.class);
    public static final CaptureRequest.Key<Integer> VIDEO_BOKEH_REAR_ENBALE = key("VIDEO_BOKEH_REAR_ENBALE", Integer.class);
    public static final CaptureRequest.Key<Integer> VIDEO_BOKEH_REAR_PARAM = key("VIDEO_BOKEH_REAR_PARAM", Integer.class);
    public static final CaptureRequest.Key<Integer> VIDEO_BOKEH_FRONT_ENBALE = key("VIDEO_BOKEH_FRONT_ENBALE", Integer.class);
    public static final CaptureRequest.Key<Float> VIDEO_BOKEH_FRONT_PARAM = key("VIDEO_BOKEH_FRONT_PARAM", Float.class);
    public static final CaptureRequest.Key<Integer> VIDEO_CONTROL_EISV3 = key("VIDEO_CONTROL_EISV3", Integer.class);

    private CaptureRequestVendorTags() {
    }

    private static <T> CaptureRequest.Key<T> key(String name, Class<T> type) {
        return new CaptureRequest.Key<>("com.xiaomi.extensions.vendortag." + name, type);
    }
}
