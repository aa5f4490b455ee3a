package com.xiaomi.camera.sdk.bean;

/**
 * Session operations (MiCamera.createCaptureSession's mode). Operations from 65290 up are the
 * vendor's; MiCamera.getSupportedModeList reads every public field here as one.
 */
public final class Mode {
    /** The photo session the app opens for preview and capture. */
    public static final int PHOTO = 65290;
    /** The HD photo session (MiCamera.isHDMode), which skips multi-frame noise reduction. */
    public static final int HD = 65291;

    private Mode() {
    }
}
