// Stand-in for MediaPipe tasks' NormalizedLandmark: a landmark in coordinates normalized to the
// image size. The stand-in landmarkers find none.
package com.google.mediapipe.tasks.components.containers;

public abstract class NormalizedLandmark {
    public abstract float x();

    public abstract float y();

    public abstract float z();
}
