/*
 * Holds a fixed scene-change threshold of 0.35 and a sample count of 2 as static constants.
 * Instances carry no state of their own, so any two instances compare equal and all print the same
 * text.
 */
package app.collage;

/** Fixed scene-change detection settings. */
public final class SceneChangeConfig {
    private static final double DEFAULT_THRESHOLD = 0.35;
    private static final int DEFAULT_SAMPLE_COUNT = 2;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof SceneChangeConfig)) {
                return false;
            } else if (Double.compare(DEFAULT_THRESHOLD, DEFAULT_THRESHOLD) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the constants, so it is the same for every instance, which
        // matches equals treating all instances as equal.
        int result = Double.hashCode(DEFAULT_THRESHOLD);
        result = 31 * result + Integer.hashCode(DEFAULT_SAMPLE_COUNT);
        return result;
    }

    @Override
    public String toString() {
        return "Configuration(sceneChangeThreshold=" + DEFAULT_THRESHOLD + ", sceneChangeSampleCount=" + DEFAULT_SAMPLE_COUNT + ")";
    }
}
