/*
 * On each animation frame, computes every edge of a new rect from startRect, endRect and the
 * animator's current value through a_2.w. It then pushes that rect into the owner's PreviewView
 * for redraw.
 */
package app.camera6;

import android.animation.ValueAnimator;
import android.graphics.RectF;

/** Animator callback that interpolates the preview rect. */
public final class AnimatorBoundsUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final AspectRatioTransition owner;
    public final RectF startRect;
    public final RectF endRect;

    public AnimatorBoundsUpdater(AspectRatioTransition owner, RectF startRect, RectF endRect) {
        this.owner = owner;
        this.startRect = startRect;
        this.endRect = endRect;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        PreviewView preview = owner.preview;
        // The animated value is cast to Float, so the animator driving this listener must be
        // created with ofFloat.
        float t = (Float) animator.getAnimatedValue();
        float left = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.w(endRect.left, startRect.left, t, startRect.left);
        float top = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.w(endRect.top, startRect.top, t, startRect.top);
        float right = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.w(endRect.right, startRect.right, t, startRect.right);
        float bottom = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.w(endRect.bottom, startRect.bottom, t, startRect.bottom);
        RectF rect = new RectF(left, top, right, bottom);
        // set copies the edges into the shared dstRect, and invalidate schedules onDraw, which
        // crops the snapshot into the new rect.
        preview.dstRect.set(rect);
        preview.invalidate();
    }
}
