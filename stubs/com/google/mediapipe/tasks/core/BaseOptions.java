// Stand-in for MediaPipe tasks' BaseOptions: the model file and processor of a task.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    private final Delegate delegate;
    private final String modelAssetPath;

    BaseOptions(Delegate delegate, String modelAssetPath) {
        this.delegate = delegate;
        this.modelAssetPath = modelAssetPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Delegate delegate;
        private String modelAssetPath;

        public Builder setDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public Builder setModelAssetPath(String modelAssetPath) {
            this.modelAssetPath = modelAssetPath;
            return this;
        }

        /**
         * No check is made here, unlike MediaPipe's build, which throws when no model source is
         * set.
         */
        public BaseOptions build() {
            return new BaseOptions(delegate, modelAssetPath);
        }
    }
}
