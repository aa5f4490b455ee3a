/*
 * Runs only if its token still equals state.position and the state is WAITING, so a superseded
 * post does nothing.
 */
package app.camera6;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.PathInterpolator;

import analytics.sls.ByteReader;
import app.camera.overlay.ModeSelectionBorder;

/** Starts the border slide animation if its token is still waiting. */
public final class StartTransitionTask implements Runnable {

    public final ModeSelectionBorder holder;
    public final int token;
    public final float targetX;

    public StartTransitionTask(ModeSelectionBorder holder, int token, float targetX) {
        this.holder = holder;
        this.token = token;
        this.targetX = targetX;
    }

    @Override
    public void run() {
        ModeSelectionBorder holder = this.holder;
        ByteReader state = (ByteReader) holder.state;
        if (token == state.position && (TransitionState) state.data == TransitionState.WAITING) {
            // Switching to RUNNING first means a second post with the same token does nothing.
            state.data = TransitionState.RUNNING;
            float start = ((View) holder.borderView).getX();
            float end = this.targetX;
            // The slide starts from the border view's current x, so it continues from wherever an
            // earlier move left it. PathInterpolator(0.42, 0, 0.58, 1) is the standard ease-in-out
            // curve, run here over 300 ms.
            ValueAnimator animator = ValueAnimator.ofFloat(start, end);
            animator.setDuration(300L);
            animator.setInterpolator(new PathInterpolator(0.42f, 0.0f, 0.58f, 1.0f));
            animator.addUpdateListener(new com.google.android.material.motion.b_2(holder, 7));
            animator.addListener(new ModeTransitionEndListener(holder, token, end));
            // The pending runnable is cleared because it has now run, and the animator is stored
            // on the holder.
            holder.pendingRunnable = null;
            holder.animator = animator;
            animator.start();
        }
    }
}
