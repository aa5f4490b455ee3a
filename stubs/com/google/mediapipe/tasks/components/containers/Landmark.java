// Stand-in for MediaPipe tasks' Landmark: a landmark in world coordinates. The stand-in
// landmarkers find none.
package com.google.mediapipe.tasks.components.containers;

public abstract class Landmark {
    public abstract float x();

    public abstract float y();

    public abstract float z();
}
