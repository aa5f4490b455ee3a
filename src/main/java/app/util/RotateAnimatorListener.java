/*
 * Animator listener that, on cancel or on normal end, calls RotateViewHelper.finalizeAnimation to
 * snap its views to the target rotation.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class RotateAnimatorListener extends AnimatorListenerAdapter {

    public final RotateViewHelper helper;

    public RotateAnimatorListener(RotateViewHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onAnimationCancel(final Animator animation) {
        super.onAnimationCancel(animation);
        // Android calls onAnimationEnd after onAnimationCancel, so a cancel finalizes twice; the
        // second pass repeats the same assignments.
        RotateViewHelper.finalizeAnimation(helper);
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        super.onAnimationEnd(animation);
        RotateViewHelper.finalizeAnimation(helper);
    }
}
