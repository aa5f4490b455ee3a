// Stand-in for MediaPipe tasks' Category: one classification with its score. The stand-in
// landmarkers classify nothing.
package com.google.mediapipe.tasks.components.containers;

public abstract class Category {
    public abstract int index();

    public abstract String categoryName();

    public abstract String displayName();

    public abstract float score();
}
