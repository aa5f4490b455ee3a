package com.xiaomi.camera.sdk.device;

import android.content.Context;

/**
 * Device facts for MiCamera's vendor session parameters.
 */
public final class DeviceManager {
    private DeviceManager() {
    }

    /**
     * Whether the device is a flip phone whose preview mirroring follows its fold state. The
     * extensions of this build know no such device.
     */
    public static boolean isFlipDevice() {
        return false;
    }

    /** The fold state written as the PREVIEW_MIRROR vendor tag; 0 (unfolded) off a flip device. */
    public static int getDisplayFoldState(Context context) {
        return 0;
    }
}
