// Stand-in for ML Kit's Face: a detected face. The stand-in detector finds none.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public abstract class Face {
    public abstract Rect getBoundingBox();

    public abstract float getHeadEulerAngleX();

    public abstract float getHeadEulerAngleY();

    public abstract float getHeadEulerAngleZ();

    /** The landmark of this type (a FaceLandmark constant), or null when it was not found. */
    public abstract FaceLandmark getLandmark(int landmarkType);
}
