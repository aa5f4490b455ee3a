// Stand-in for MediaPipe vision tasks' ImageProcessingOptions: how far an input image is rotated.
package com.google.mediapipe.tasks.vision.core;

public class ImageProcessingOptions {
    private final int rotationDegrees;

    ImageProcessingOptions(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int rotationDegrees;

        public Builder setRotationDegrees(int rotationDegrees) {
            this.rotationDegrees = rotationDegrees;
            return this;
        }

        /**
         * Any rotation passes here, while MediaPipe's build rejects rotations that are not
         * multiples of 90.
         */
        public ImageProcessingOptions build() {
            return new ImageProcessingOptions(rotationDegrees);
        }
    }
}
