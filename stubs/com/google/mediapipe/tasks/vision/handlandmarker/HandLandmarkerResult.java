// Stand-in for MediaPipe's HandLandmarkerResult: for each hand found in an image, its landmarks
// in image and world coordinates and its handedness.
package com.google.mediapipe.tasks.vision.handlandmarker;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Landmark;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

/**
 * Unlike MediaPipe's result, this one carries no frame timestamp.
 */
public class HandLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;
    private final List<List<Landmark>> worldLandmarks;
    private final List<List<Category>> handedness;

    HandLandmarkerResult(List<List<NormalizedLandmark>> landmarks, List<List<Landmark>> worldLandmarks,
            List<List<Category>> handedness) {
        this.landmarks = landmarks;
        this.worldLandmarks = worldLandmarks;
        this.handedness = handedness;
    }

    public List<List<NormalizedLandmark>> landmarks() {
        return landmarks;
    }

    public List<List<Landmark>> worldLandmarks() {
        return worldLandmarks;
    }

    public List<List<Category>> handedness() {
        return handedness;
    }
}
