/*
 * Holds a fixed pair of beauty levels set at construction, stored and returned exactly as given
 * with no range check.
 */
package com.xiaomi.camera.sdk.bean;

/**
 * Beauty levels for MiCamera.applyBeauty: skin smoothing and face slimming.
 */
public class BeautyConfig {
    private final int skinSmooth;
    private final int faceSlimRatio;

    public BeautyConfig(int skinSmooth, int faceSlimRatio) {
        this.skinSmooth = skinSmooth;
        this.faceSlimRatio = faceSlimRatio;
    }

    public int getSkinSmooth() {
        return skinSmooth;
    }

    public int getFaceSlimRatio() {
        return faceSlimRatio;
    }
}
