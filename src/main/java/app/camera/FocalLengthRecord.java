/*
 * Holds a camera ID together with its base and equivalent focal lengths, its maximum digital zoom,
 * a width and height, and an enabled flag. All values are stored exactly as given and never
 * change.
 */
package app.camera;

/**
 * 焦距记录：记录相机参数与分辨率
 */
public final class FocalLengthRecord {
    public final float baseFocal;
    public final float equivFocal;
    public final float maxDigitalZoom;
    public final String cameraId;
    public final int width;
    public final int height;
    public final boolean enabled;

    public FocalLengthRecord(
            float baseFocal,
            float equivFocal,
            float maxDigitalZoom,
            String cameraId,
            int width,
            int height,
            boolean enabled) {
        this.baseFocal = baseFocal;
        this.equivFocal = equivFocal;
        this.maxDigitalZoom = maxDigitalZoom;
        this.cameraId = cameraId;
        this.width = width;
        this.height = height;
        this.enabled = enabled;
    }

    /**
     * The text form leaves out enabled, so two records that differ only in that flag print the
     * same.
     */
    @Override
    public final String toString() {
        return "FocalLengthRecord{" +
                "camera='" + cameraId + '\'' +
                ", base=" + baseFocal +
                ", equiv=" + equivFocal +
                ", maxDig=" + maxDigitalZoom +
                ", w=" + width +
                ", h=" + height +
                '}';
    }
}
