package com.xiaomi.camera.sdk.bean;

/**
 * A high frame rate a camera supports at one output size.
 */
public class MiHFpsInfo {
    public final int width;
    public final int height;
    public final int fpsMax;

    public MiHFpsInfo(int width, int height, int fpsMax) {
        this.width = width;
        this.height = height;
        this.fpsMax = fpsMax;
    }
}
