/*
 * Wraps one bitmap snapshot with its timestamp, rotation, mirroring flag, frame duration and
 * geometry, and validates them together at construction. The checks run in a fixed order: recycled
 * bitmap, then pixel config, then metadata. The error code therefore reports the first rule that
 * fails.
 */
package app.gesture.model;

import android.graphics.Bitmap;

public final class VisionFrame {

    public final Bitmap bitmap;
    public final long frameDuration;
    public final FrameGeometry geometry;
    public final boolean mirrored;
    public final FrameOrientation rotation;
    public final long timestamp;
    public VisionFrame(Bitmap bitmap, long timestamp, FrameOrientation rotation, boolean mirrored, long frameDuration, FrameGeometry geometry) throws VisionException {
        super();
        this.bitmap = bitmap;
        this.timestamp = timestamp;
        this.rotation = rotation;
        this.mirrored = mirrored;
        this.frameDuration = frameDuration;
        this.geometry = geometry;
        // Because this runs first, a recycled bitmap is reported as INVALID_FRAME whatever its
        // config.
        if (bitmap.isRecycled()) {
            throw new VisionException(ErrorCode.INVALID_FRAME, "StarCollageVision frame bitmap is recycled.", null);
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new VisionException(ErrorCode.UNSUPPORTED_PIXEL_FORMAT, "StarCollageVision requires an ARGB_8888 bitmap snapshot.", null);
        }
        // A timestamp of zero is allowed, but the duration must be at least 1. The geometry must
        // match the bitmap size exactly, so geometry 640x480 with a 480x640 bitmap fails even
        // though rotation is stored separately.
        if (timestamp >= 0L && frameDuration > 0L && geometry.width == bitmap.getWidth() && geometry.height == bitmap.getHeight()) {
        } else {
            throw new VisionException(ErrorCode.INVALID_FRAME, "StarCollageVision frame metadata does not match its bitmap.", null);
        }
    }
}
