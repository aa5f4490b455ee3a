// Stand-in for MediaPipe's HandLandmarker. No hand landmark model runs here: it takes the image
// and finds no hand.
package com.google.mediapipe.tasks.vision.handlandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.Collections;

public class HandLandmarker {
    private HandLandmarker() {
    }

    /**
     * Options and context are ignored and no model is loaded, unlike MediaPipe, which loads the
     * model named in the base options.
     */
    public static HandLandmarker createFromOptions(Context context, HandLandmarkerOptions options) {
        return new HandLandmarker();
    }

    /**
     * Unlike MediaPipe, no running mode or timestamp check is made here.
     */
    public HandLandmarkerResult detectForVideo(MPImage image, ImageProcessingOptions options, long timestampMs) {
        return new HandLandmarkerResult(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    public void close() {
    }

    public static final class HandLandmarkerOptions {
        BaseOptions baseOptions;
        RunningMode runningMode;
        int numHands;
        float minHandDetectionConfidence;
        float minHandPresenceConfidence;
        float minTrackingConfidence;

        private HandLandmarkerOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final HandLandmarkerOptions options = new HandLandmarkerOptions();

            public Builder setBaseOptions(BaseOptions baseOptions) {
                options.baseOptions = baseOptions;
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                options.runningMode = runningMode;
                return this;
            }

            public Builder setNumHands(int numHands) {
                options.numHands = numHands;
                return this;
            }

            public Builder setMinHandDetectionConfidence(float confidence) {
                options.minHandDetectionConfidence = confidence;
                return this;
            }

            public Builder setMinHandPresenceConfidence(float confidence) {
                options.minHandPresenceConfidence = confidence;
                return this;
            }

            public Builder setMinTrackingConfidence(float confidence) {
                options.minTrackingConfidence = confidence;
                return this;
            }

            public HandLandmarkerOptions build() {
                return options;
            }
        }
    }
}
