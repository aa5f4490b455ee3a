// Stand-in for the Xiaomi camera extensions' VendorTagHelper: reads and writes vendor tags. A tag
// that the device does not define reads as null and is not written.
package com.xiaomi.extensions.vendortag;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Log;

public final class VendorTagHelper {
    private static final String TAG = "VendorTagHelper";

    private VendorTagHelper() {
    }

    /** Null when the tag is absent or cannot be read; a failure is logged. */
    public static <T> T getValueSafely(CameraCharacteristics characteristics, CameraCharacteristics.Key<T> key) {
        try {
            return characteristics.get(key);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read " + key.getName(), e);
            return null;
        }
    }

    /** Null when the tag is absent or cannot be read; nothing is logged. */
    public static <T> T getValueQuietly(CaptureResult result, CaptureResult.Key<T> key) {
        try {
            return result.get(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A tag that cannot be written is skipped; the failure is logged. */
    public static <T> void setValueSafely(CaptureRequest.Builder builder, CaptureRequest.Key<T> key, T value) {
        try {
            builder.set(key, value);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot write " + key.getName(), e);
        }
    }
}
