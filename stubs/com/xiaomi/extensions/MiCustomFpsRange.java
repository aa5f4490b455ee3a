// Stand-in for the Xiaomi camera extensions' MiCustomFpsRange: a high frame rate that a camera
// supports at one output size.
package com.xiaomi.extensions;

public class MiCustomFpsRange {
    private final int width;
    private final int height;
    private final int fpsMax;

    public MiCustomFpsRange(int width, int height, int fpsMax) {
        this.width = width;
        this.height = height;
        this.fpsMax = fpsMax;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFpsMax() {
        return fpsMax;
    }
}
