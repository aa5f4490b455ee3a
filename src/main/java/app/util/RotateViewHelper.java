/*
 * Keeps a list of views that share one rotation. Added views take currentRotation and removed
 * views go back to 0. finalizeAnimation snaps every view to targetRotation and clears the animator
 * reference.
 */
package app.util;

import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;

public final class RotateViewHelper {

    /**
     * addView rejects nulls and duplicates, so each view appears at most once.
     */
    public final ArrayList<View> views = new ArrayList<>();
    public ValueAnimator animator;
    public float targetRotation = 0F, sourceRotation = 0F;
    public float currentRotation = 0F;

    public static void finalizeAnimation(final RotateViewHelper h) {
        Logger.info("RotateViewHelper", "finalizeAnimation: cur=" + h.currentRotation + "; source=" + h.sourceRotation + "; target=" + h.targetRotation);
        // currentRotation is set before the loop so that later addView calls use the finished
        // angle.
        h.currentRotation = h.targetRotation;
        for (View view : h.views) if (view != null) view.setRotation(h.currentRotation);
        h.animator = null;
    }

    public final void addView(View view) {
        if (view == null) {
            Logger.warn("RotateViewHelper", "addView: null view");
        } else if (views.contains(view)) {
            Logger.warn("RotateViewHelper", "addView: already contains " + view);
        } else {
            views.add(view);
            view.setRotation(currentRotation);
            Logger.info("RotateViewHelper", "addView: after add " + view + ", list size " + views.size() + "; rotation=" + currentRotation + ":" + sourceRotation + "->" + targetRotation);
        }
    }

    public final void removeView(View view) {
        if (view == null) {
            Logger.warn("RotateViewHelper", "removeView: null view");
        } else if (!views.contains(view)) {
            Logger.warn("RotateViewHelper", "removeView: not contains " + view);
        } else {
            views.remove(view);
            // Reset to 0 so a removed view is not left rotated.
            view.setRotation(0F);
            Logger.info("RotateViewHelper", "removeView: after remove " + view + ", list size " + views.size());
        }
    }

    public final void cancelAnimation() {
        Logger.info("RotateViewHelper", "cancelAnimate:");
        // Calling cancel runs any attached listener's callbacks before the field is cleared here.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
