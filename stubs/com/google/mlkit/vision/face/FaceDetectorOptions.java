// Stand-in for ML Kit's FaceDetectorOptions: how a face detector works and what it reports.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CONTOUR_MODE_NONE = 1;

    /**
     * Unset fields stay 0, which matches no mode constant, while ML Kit's builder starts from its
     * own defaults, such as a minimum face size of 0.1.
     */
    int performanceMode;
    int landmarkMode;
    int classificationMode;
    int contourMode;
    float minFaceSize;

    private FaceDetectorOptions() {
    }

    public static class Builder {
        private final FaceDetectorOptions options = new FaceDetectorOptions();

        public Builder setPerformanceMode(int mode) {
            options.performanceMode = mode;
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            options.landmarkMode = mode;
            return this;
        }

        public Builder setClassificationMode(int mode) {
            options.classificationMode = mode;
            return this;
        }

        public Builder setContourMode(int mode) {
            options.contourMode = mode;
            return this;
        }

        /** The smallest face to find, as a share of the image width. */
        public Builder setMinFaceSize(float size) {
            options.minFaceSize = size;
            return this;
        }

        public FaceDetectorOptions build() {
            return options;
        }
    }
}
