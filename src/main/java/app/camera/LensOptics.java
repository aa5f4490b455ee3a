package app.camera;

/**
 * A lens's physical focal length and its 35 mm equivalent, both in millimetres.
 */
public final class LensOptics {
    public final float focalLength;
    public final float equivalentFocalLength;

    public LensOptics(float focalLength, float equivalentFocalLength) {
        this.focalLength = focalLength;
        this.equivalentFocalLength = equivalentFocalLength;
    }
}
