// Stand-in for MediaPipe's FaceLandmarker. No face landmark model runs here: it takes the image
// and finds no face.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.Collections;

public class FaceLandmarker {
    private FaceLandmarker() {
    }

    /**
     * Options and context are ignored and no model is loaded, unlike MediaPipe, which loads the
     * model named in the base options.
     */
    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        return new FaceLandmarker();
    }

    public FaceLandmarkerResult detect(MPImage image) {
        return new FaceLandmarkerResult(Collections.emptyList());
    }

    /**
     * No running mode or timestamp check is made here, while MediaPipe throws unless the task runs
     * in video mode with increasing timestamps.
     */
    public FaceLandmarkerResult detectForVideo(MPImage image, ImageProcessingOptions options, long timestampMs) {
        return new FaceLandmarkerResult(Collections.emptyList());
    }

    public void close() {
    }

    public static final class FaceLandmarkerOptions {
        BaseOptions baseOptions;
        RunningMode runningMode;
        int numFaces;
        float minFaceDetectionConfidence;
        float minFacePresenceConfidence;
        float minTrackingConfidence;
        boolean outputFaceBlendshapes;
        boolean outputFacialTransformationMatrixes;

        private FaceLandmarkerOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final FaceLandmarkerOptions options = new FaceLandmarkerOptions();

            public Builder setBaseOptions(BaseOptions baseOptions) {
                options.baseOptions = baseOptions;
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                options.runningMode = runningMode;
                return this;
            }

            public Builder setNumFaces(int numFaces) {
                options.numFaces = numFaces;
                return this;
            }

            public Builder setMinFaceDetectionConfidence(float confidence) {
                options.minFaceDetectionConfidence = confidence;
                return this;
            }

            public Builder setMinFacePresenceConfidence(float confidence) {
                options.minFacePresenceConfidence = confidence;
                return this;
            }

            public Builder setMinTrackingConfidence(float confidence) {
                options.minTrackingConfidence = confidence;
                return this;
            }

            public Builder setOutputFaceBlendshapes(boolean output) {
                options.outputFaceBlendshapes = output;
                return this;
            }

            public Builder setOutputFacialTransformationMatrixes(boolean output) {
                options.outputFacialTransformationMatrixes = output;
                return this;
            }

            /**
             * The builder's own options object is returned on each call.
             */
            public FaceLandmarkerOptions build() {
                return options;
            }
        }
    }
}
