// Stand-in for ML Kit's FaceLandmark: a point of a detected face. The stand-in detector finds no
// face.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public abstract class FaceLandmark {
    public static final int LEFT_EYE = 1;
    public static final int RIGHT_EYE = 2;
    public static final int NOSE_BASE = 3;
    public static final int MOUTH_LEFT = 4;
    public static final int MOUTH_RIGHT = 5;

    public abstract PointF getPosition();
}
