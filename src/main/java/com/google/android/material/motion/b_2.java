package com.google.android.material.motion;

import android.animation.ValueAnimator;
import android.view.View;

import ai.ellalin.lumaq.ui.camera.PointOfInterestView;
import ai.ellalin.lumaq.ui.camera.ShutterGlowView;
import ai.ellalin.lumaq.ui.widgets.PostcardOverlayView;
import app.album2.PreviewState;
import app.camera.overlay.ModeSelectionBorder;
import app.util.RotateViewHelper;

/**
 * Animation steps of several views; kind selects the target: 2 the rotation of the views a
 * RotateViewHelper turns, 3 the focus ring fading in (alpha 0 to 1, scale 1.5 to 1), 4 the
 * shutter glow's fraction, 5 the postcard overlay's handle alpha (an Int animator), 6 the photo
 * preview's drag scale, 7 the x of the mode selection border's view as it slides to the chosen
 * mode.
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
        if (kind == 5) {
            PostcardOverlayView view = (PostcardOverlayView) target;
            view.handleAlpha = (Integer) animation.getAnimatedValue();
            view.invalidate();
            return;
        }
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
            case 7:
                ((View) ((ModeSelectionBorder) target).borderView).setX(value);
                break;
            default:
                throw new IllegalArgumentException("b_2: unknown kind " + kind);
        }
    }
}
