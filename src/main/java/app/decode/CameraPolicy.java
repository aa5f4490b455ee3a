package app.decode;

/**
 * How an encoded image buffer is to be turned upright after decoding: a rotation in degrees and
 * the EXIF orientation applied after it.
 */
public final class CameraPolicy {
    public final int rotationDegrees;
    public final int exifOrientation;

    public CameraPolicy(int rotationDegrees, int exifOrientation) {
        this.rotationDegrees = rotationDegrees;
        this.exifOrientation = exifOrientation;
    }
}
