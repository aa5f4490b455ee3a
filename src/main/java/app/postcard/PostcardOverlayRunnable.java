/*
 * A single Runnable type whose kind, fixed at construction, selects one of two actions on a
 * PostcardOverlayView, so one class serves two tasks.
 */
package app.postcard;

import ai.ellalin.lumaq.ui.widgets.PostcardOverlayView;

import android.animation.ValueAnimator;

/*
 * Task on the overlay view; kind 0 fades the handle to half alpha,
 * any other kind hides the hint.
 */
public final class PostcardOverlayRunnable implements Runnable {
   public final int kind;
   public final PostcardOverlayView view;

   public PostcardOverlayRunnable(PostcardOverlayView view, int kind) {
      this.kind = kind;
      this.view = view;
   }

   @Override
   public final void run() {
      switch (kind) {
         case 0: {
            // Any earlier fade is cancelled first so two animators never both drive handleAlpha.
            ValueAnimator fadeAnim = view.fadeAnimator;
            if (fadeAnim != null) {
               fadeAnim.cancel();
            }

            // Animates from the current alpha to 128 over 250 ms. Starting from 255, values fall
            // toward 128; starting from 128, the animation still runs but the value stays put.
            ValueAnimator animator = ValueAnimator.ofInt(new int[]{
                    view.handleAlpha, 128
            });
            animator.setDuration(250L);
            animator.addUpdateListener(new com.google.android.material.motion.b_2(view, 5));
            animator.start();
            // Stored so the next run can cancel this animator before starting its own.
            view.fadeAnimator = animator;
            return;
         }
         default:
            view.hideHint();
            return;
      }
   }
}
