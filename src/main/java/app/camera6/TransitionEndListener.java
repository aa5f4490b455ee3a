/*
 * When its own animator ends, pins the snapshot overlay to the target rect and marks the snapshot
 * ready so the transition can finish.
 */
package app.camera6;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.RectF;

/** Animator listener that finishes the transition through tryFinish. */
public final class TransitionEndListener extends AnimatorListenerAdapter {

    public final AspectRatioTransition owner;
    public final ValueAnimator animator;
    public final RectF targetRect;

    public TransitionEndListener(AspectRatioTransition owner, ValueAnimator animator, RectF targetRect) {
        super();
        this.owner = owner;
        this.animator = animator;
        this.targetRect = targetRect;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        AspectRatioTransition aspectRatioTransition = this.owner;
        ValueAnimator expectedAnimator = this.animator;
        // The end is ignored if cancelAnimator cleared or replaced the owner's animator, or if the
        // transition is no longer active. A stale animator therefore cannot mark a newer
        // transition ready.
        if (aspectRatioTransition.animator != expectedAnimator || !aspectRatioTransition.active) {
            return;
        }
        aspectRatioTransition.animator = null;
        PreviewView overlay = aspectRatioTransition.preview;
        // Pins dstRect to the exact target so the final frame does not depend on the last animated
        // value.
        overlay.dstRect.set(this.targetRect);
        overlay.invalidate();
        aspectRatioTransition.snapshotReady = true;
        aspectRatioTransition.tryFinish();
    }
}
