/*
 * Covers an aspect-ratio switch with a snapshot overlay. A hidden PreviewView is added to the
 * container at construction. After PixelCopyCallback stores a snapshot, begin shows the overlay,
 * hides toView with alpha 0 and posts a one-second timeout. The switch ends only when, while
 * active, three flags are set: fromReady, toReady (two matching frames in onFrameCaptured) and
 * snapshotReady (set by TransitionEndListener). finish and reset both bump token so in-flight
 * PixelCopy callbacks are dropped. They then restore alpha, hide the overlay, recycle the snapshot
 * and run onDone if finishPending is set.
 */
package app.camera6;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import pelnerex.gallery.FormatUtil;
import app.camera3.CameraActionRunnable;
import app.camera3.CameraActionRunnable2;
import app.util.Logger;

/**
 * Covers an aspect-ratio switch with a snapshot of the preview until the new preview
 * has drawn enough frames.
 */
public final class AspectRatioTransition {

    public final CameraCaptureActivity activity;
    public final FrameLayout container;
    public final View fromView;
    public final View toView;
    public final CameraActionRunnable onDone;
    public final PreviewView preview;
    /**
     * Bound to the main looper, so the timeout posted in begin runs on the UI thread and can be
     * removed with removeCallbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Generation counter: each finish and reset increments it, and PixelCopyCallback discards any
     * result whose captured token no longer matches.
     */
    public int token;
    public boolean active;
    public boolean finishPending;
    public boolean fromReady;
    public boolean toReady;
    public boolean snapshotReady;
    public boolean alphaSaved;
    public float savedAlpha = 1f;
    public int sourceKind = 2;
    public int previewWidth;
    public int previewHeight;
    public int frameCount;
    public Bitmap snapshot;
    public androidx.core.content.res.a_2 pendingTimeout;
    public ValueAnimator animator;

    public AspectRatioTransition(CameraCaptureActivity activity,
                                 FrameLayout container,
                                 View fromView,
                                 View toView,
                                 CameraActionRunnable onDone) {
        this.activity = activity;
        this.container = container;
        this.fromView = fromView;
        this.toView = toView;
        this.onDone = onDone;
        this.preview = new PreviewView(activity);
        if (toView instanceof CardView) {
            preview.cornerRadius = Math.max(0f, ((CardView) toView).getRadius());
        }
        preview.setVisibility(View.GONE);
        preview.setClickable(false);
        preview.setFocusable(false);
        preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Inserted at index min(1, childCount): index 0 in an empty container, otherwise directly
        // above the first child.
        container.addView(preview, Math.min(1, container.getChildCount()), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Gives view's bounds in reference's coordinate space from their window positions. For
     * example, view at (100, 300) and reference at (0, 200) give left 100 and top 100, with width
     * and height unchanged.
     */
    public static Rect relativeBounds(View view, View reference) {
        int[] viewLocation = new int[2];
        int[] referenceLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        reference.getLocationInWindow(referenceLocation);
        int left = viewLocation[0] - referenceLocation[0];
        int top = viewLocation[1] - referenceLocation[1];
        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }

    /**
     * Unlike finish, this runs even when no transition is active, so it always clears overlay
     * state and releases the snapshot.
     */
    public void reset() {
        token++;
        active = false;
        fromReady = false;
        toReady = false;
        snapshotReady = false;
        frameCount = 0;
        sourceKind = 2;
        androidx.core.content.res.a_2 pending = pendingTimeout;
        pendingTimeout = null;
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        cancelAnimator();
        if (alphaSaved) {
            toView.setAlpha(savedAlpha);
            alphaSaved = false;
        }
        preview.frame = null;
        preview.dstRect.setEmpty();
        preview.invalidate();
        preview.setVisibility(View.GONE);
        // The field is cleared before recycling, and preview.frame was already nulled, so no later
        // draw reaches the recycled bitmap.
        Bitmap old = snapshot;
        snapshot = null;
        if (old != null && !old.isRecycled()) {
            old.recycle();
        }
        runOnDone();
    }

    public void cancelAnimator() {
        ValueAnimator currentAnimator = animator;
        animator = null;
        if (currentAnimator != null) {
            // Listeners are removed before cancel, because cancel reports onAnimationEnd and
            // TransitionEndListener would otherwise mark the snapshot ready.
            currentAnimator.removeAllListeners();
            currentAnimator.removeAllUpdateListeners();
            currentAnimator.cancel();
        }
    }

    public void finish() {
        if (!active) {
            return;
        }
        active = false;
        fromReady = false;
        toReady = false;
        snapshotReady = false;
        frameCount = 0;
        token++;
        androidx.core.content.res.a_2 pending = pendingTimeout;
        pendingTimeout = null;
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        cancelAnimator();
        if (alphaSaved) {
            toView.setAlpha(savedAlpha);
            alphaSaved = false;
        }
        preview.frame = null;
        preview.dstRect.setEmpty();
        preview.invalidate();
        preview.setVisibility(View.GONE);
        Bitmap old = snapshot;
        snapshot = null;
        if (old != null && !old.isRecycled()) {
            old.recycle();
        }
        runOnDone();
    }

    public void tryFinish() {
        // Each gate must hold. onFrameCaptured and TransitionEndListener both call this after
        // setting their flag, so whichever arrives last ends the transition.
        if (!active || !fromReady || !toReady || !snapshotReady) {
            return;
        }
        Logger.info("AspectRatioTransition", "finish: single-video handoff ready, token=" + token
                + ", source=" + FormatUtil.INSTANCE.modeName(sourceKind)
                + ", frames=" + frameCount);
        finish();
    }

    public void runOnDone() {
        if (!finishPending) {
            return;
        }
        // Cleared before onDone runs, so a finish or reset triggered from inside onDone does not
        // run it a second time.
        finishPending = false;
        onDone.run();
    }

    public void onFrameCaptured(int sourceKind) {
        // Frames are counted only after fromReady is set and only from the source passed to begin.
        // With fromReady set, the first matching frame makes frameCount 1 and the second sets
        // toReady.
        if (!active || !fromReady || sourceKind != this.sourceKind) {
            return;
        }
        if (++frameCount >= 2) {
            toReady = true;
            tryFinish();
        }
    }

    public void begin(int token, int sourceKind, CameraActionRunnable2 onFinished) {
        this.sourceKind = sourceKind;
        active = true;
        fromReady = false;
        toReady = false;
        snapshotReady = false;
        frameCount = 0;
        preview.setVisibility(View.VISIBLE);
        // The original alpha is saved only once, so a second begin before restore does not record
        // the 0 set below as the value to restore.
        if (!alphaSaved) {
            savedAlpha = toView.getAlpha();
            alphaSaved = true;
        }
        toView.setAlpha(0f);
        Logger.info("AspectRatioTransition", "begin: exclusive snapshot visible, token=" + token
                + ", source=" + FormatUtil.INSTANCE.modeName(sourceKind)
                + ", preview=" + previewWidth + "x" + previewHeight);
        onFinished.run();
        // The timeout is built with the current token and kept in pendingTimeout so finish or
        // reset can remove it from the handler.
        androidx.core.content.res.a_2 timeout = new androidx.core.content.res.a_2(this, token, 9);
        pendingTimeout = timeout;
        handler.postDelayed(timeout, 1000L);
    }
}
