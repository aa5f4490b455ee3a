package com.google.android.material.motion;

import android.animation.ValueAnimator;
import android.view.View;

import ai.ellalin.lumaq.ui.camera.PointOfInterestView;
import ai.ellalin.lumaq.ui.camera.ShutterGlowView;
import app.album2.PreviewState;
import app.util.RotateViewHelper;

/**
 * Animation steps of several views; kind selects the target: 2 the rotation of the views a
 * RotateViewHelper turns, 3 the focus ring fading in (alpha 0 to 1, scale 1.5 to 1), 4 the
 * shutter glow's fraction, 6 the photo preview's drag scale.
 */
public final class b_2 implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int kind;

    public b_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        switch (kind) {
            case 2: {
                RotateViewHelper helper = (RotateViewHelper) target;
                helper.currentRotation = value;
                for (View view : helper.views) {
                    if (view != null) {
                        view.setRotation(value);
                    }
                }
                break;
            }
            case 3: {
                PointOfInterestView view = (PointOfInterestView) target;
                view.setAlpha(value);
                view.scale = 1.5f - 0.5f * value;
                view.invalidate();
                break;
            }
            case 4: {
                ShutterGlowView view = (ShutterGlowView) target;
                view.animationFraction = value;
                view.invalidate();
                break;
            }
            case 6:
                ((PreviewState) target).getScale().setFloatValue(value);
                break;
            default:
                throw new IllegalArgumentException("b_2: unknown kind " + kind);
        }
    }
}
