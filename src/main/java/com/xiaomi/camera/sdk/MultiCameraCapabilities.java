package com.xiaomi.camera.sdk;

/**
 * Multi-camera (cameras opened together) support of the device's camera extensions.
 */
public final class MultiCameraCapabilities {
    private MultiCameraCapabilities() {
    }

    /**
     * The session operation for a multi-camera session. The extensions of this build offer no
     * multi-camera mode, so this is 0, an operation below the vendor range (65290 and up) for which
     * MiCamera writes no vendor session tags.
     */
    public static int getMultiCameraOperation() {
        return 0;
    }
}
