package app.camera.overlay;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import analytics.sls.ByteReader;
import app.camera6.CameraModeListLayoutMetrics;
import app.camera6.StartTransitionTask;
import app.camera6.TransitionState;

/**
 * Two records under one name. The mode strip's selection border: host the strip container,
 * metrics its CameraModeListLayoutMetrics, borderView the border, state the slide transition
 * (position the token, data a TransitionState), pendingRunnable the posted StartTransitionTask and
 * animator the running slide. An onboarding carousel page: host the card image, layoutMetrics the
 * icon, borderView the name, state the bottom gradient (0..1 on y), pendingRunnable and animator
 * the two tags.
 */
public final class ModeSelectionBorder {
    public Object host;
    public Object metrics;
    public Object layoutMetrics;
    public Object borderView;
    public Object state;
    public Object pendingRunnable;
    public Object animator;

    public ModeSelectionBorder(FrameLayout container, CameraModeListLayoutMetrics metrics) {
        this.host = container;
        this.metrics = metrics;
        float density = container.getResources().getDisplayMetrics().density;
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(Math.round(2f * density), Color.WHITE);
        frame.setCornerRadius(12f * density);
        View border = new View(container.getContext());
        border.setBackground(frame);
        container.addView(border, new FrameLayout.LayoutParams(
                metrics.selectionBorderWidthPx, metrics.selectionBorderHeightPx, Gravity.START | Gravity.CENTER_VERTICAL));
        border.setX(metrics.itemOffsetPx(0));
        this.borderView = border;
        this.state = new ByteReader(0, null);
        ((ByteReader) this.state).data = TransitionState.IDLE;
    }

    public ModeSelectionBorder(Bitmap image, Bitmap icon, int bottomStartColor, int bottomEndColor,
                               String name, String tag, String tag2) {
        this.host = image;
        this.layoutMetrics = icon;
        this.state = new LinearGradient(0f, 0f, 0f, 1f, bottomStartColor, bottomEndColor, Shader.TileMode.CLAMP);
        this.borderView = name;
        this.pendingRunnable = tag;
        this.animator = tag2;
    }

    public void moveBorderTo(float x) {
        ((View) borderView).setX(x);
    }

    /** Drops a posted or running slide: the token moves on, so stale tasks and listeners do nothing. */
    public void stopAnimation() {
        ByteReader transition = (ByteReader) state;
        transition.position++;
        transition.data = TransitionState.IDLE;
        if (pendingRunnable != null) {
            ((View) borderView).removeCallbacks((Runnable) pendingRunnable);
            pendingRunnable = null;
        }
        Animator running = (Animator) animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
    }

    public void snapTo(int x) {
        moveBorderTo(x);
    }

    /** Slides the border to the item at index once the posted StartTransitionTask runs. */
    public void animateTo(int index) {
        stopAnimation();
        ByteReader transition = (ByteReader) state;
        transition.data = TransitionState.WAITING;
        StartTransitionTask task = new StartTransitionTask(this, transition.position,
                ((CameraModeListLayoutMetrics) metrics).itemOffsetPx(index));
        pendingRunnable = task;
        ((View) borderView).post(task);
    }
}
