/*
 * Immutable value that pairs a surface generation with an aspect ratio, with value equality, a
 * matching hash and a readable string.
 */
package app.camera4;

/**
 * Geometry of a camera input surface: the surface generation it belongs to and the
 * oriented source aspect ratio (width / height).
 */
public final class CameraInputConfig {

    public final long generation;
    public final float aspect;

    public CameraInputConfig(long generation, float aspect) {
        this.generation = generation;
        this.aspect = aspect;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof CameraInputConfig) {
            CameraInputConfig other = (CameraInputConfig) o;
            // Float.compare treats NaN aspects as equal and keeps 0.0 apart from -0.0.
            if (generation == other.generation && Float.compare(aspect, other.aspect) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash folds in the generation, then the aspect through a shared helper, then a
        // constant false term matching the mirrored=false that toString prints; that constant adds
        // the same amount to every hash.
        int result = Long.hashCode(generation) * 31;
        result = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(aspect, result, 31);
        return Boolean.hashCode(false) + result;
    }

    @Override
    public final String toString() {
        return "CameraInputConfiguration(surfaceGeneration=" + generation
                + ", orientedSourceAspect=" + aspect + ", mirrored=" + false + ")";
    }
}
