/*
 * Gesture callbacks whose kind field selects the target they serve. Kind 0 drives a
 * ZoomableImageView: tap callback, double-tap zoom toggle and fling filtering. Kind 1 drives the
 * collage on a CameraCaptureActivity: down acceptance, and a tap that requests a manual color
 * match. Any other kind, and any callback a kind does not handle, falls through to
 * SimpleOnGestureListener. target is cast to the type the kind expects, so a kind paired with the
 * wrong target throws ClassCastException on the first gesture.
 */
package app.gesture;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import camera4.CollageTrace;
import app.camera4.StarCollageController;
import diagnostics.Tracer;
import image.ZoomListenerAdapter;
import app.onboarding.EventAttributeSupplier;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class GestureTapListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Only 0 and 1 get special handling; every other value behaves like a plain
     * SimpleOnGestureListener.
     */
    public final int kind;
    public final KeyEvent.Callback target;

    public GestureTapListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * For kind 1 the down is accepted only while the collage is active and collageBusy is false;
     * GestureDetector reports this result for the down event.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        switch (kind) {
            case 1:
                return ((CameraCaptureActivity) target).isCollageActive() && !((CameraCaptureActivity) target).collageBusy.get();
            default:
                return super.onDown(e);
        }
    }

    /**
     * GestureDetector confirms a single tap only after the double-tap window passes, so a double
     * tap does not also fire this callback.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        switch (kind) {
            case 0:
                // performClick runs first, then the tap listener fires. The listener must be a
                // TaggedCallbackAdapter whose target is a Function0. The tap is consumed even when
                // no listener is set.
                ZoomableImageView v = (ZoomableImageView) target;
                v.performClick();
                CarouselCallback listener = v.tapListener;
                if (listener != null) {
                    ((Function0) ((androidx.core.view.inputmethod.TaggedCallbackAdapter) listener).target).invoke();
                    break;
                }
                break;
            default:
                return super.onSingleTapConfirmed(e);
        }
        return true;
    }

    /**
     * For kind 0 a double tap toggles zoom. Past the 1.01 tolerance above the fitted scale it
     * resets to 1.0, refits, and reports the scale through the listener's secondary callback.
     * Otherwise zoomAt multiplies by doubleTapScale around the tap; for example, scale 1.0,
     * doubleTapScale 2.5 and maxScale 4 give 2.5.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        switch (kind) {
            case 0:
                ZoomableImageView v = (ZoomableImageView) target;
                // Returning false leaves the double tap unconsumed when the feature is off.
                if (!v.doubleTapEnabled) {
                    return false;
                }
                if (v.currentScale > 1.01f) {
                    v.currentScale = 1.0f;
                    v.fitImageToView();
                    ZoomInteractionListener zoomListener = v.zoomListener;
                    if (zoomListener != null) {
                        ((Function1) ((ZoomListenerAdapter) zoomListener).secondary).invoke(Float.valueOf(v.currentScale));
                    }
                } else {
                    ZoomableImageView.zoomAt(v, v.doubleTapScale, e.getX(), e.getY());
                }
                return true;
            default:
                break;
        }
        return super.onDoubleTap(e);
    }

    /**
     * For kind 1, the same gate as onDown is checked again at tap-up, and a rejected tap returns
     * false without tracing or analytics.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        switch (kind) {
            case 1:
                if (!((CameraCaptureActivity) target).isCollageActive() || ((CameraCaptureActivity) target).collageBusy.get()) {
                    return false;
                }
                StarCollageController controller = ((CameraCaptureActivity) target).collageController;
                Object lock = controller.lock;
                // Starts a manual color match, reusing the pending request if one exists.
                requestColorMatch: {
                    long requestId;
                    // Checking the state and updating the id under controller.lock keeps the id
                    // read here tied to the state just set. The executor task is queued only after
                    // the lock is released.
                    synchronized (lock) {
                        if (!controller.active || !controller.previewReady) {
                            // Without an active controller and a ready preview no task is queued.
                            // The trace and analytics below still run, and the tap is still
                            // consumed.
                            break requestColorMatch;
                        }
                        // Only a fresh request bumps the id and clears the started, applied and
                        // result state. For example, id 4 with nothing pending becomes 5; a second
                        // tap before completion reads 5 again and queues another task for that
                        // same id.
                        if (!controller.colorMatchPending) {
                            controller.colorMatchRequestId += 1L;
                            controller.colorMatchPending = true;
                            controller.colorMatchStarted = false;
                            controller.colorMatchApplied = false;
                            controller.colorMatchResult = null;
                        }
                        requestId = controller.colorMatchRequestId;
                    }
                    controller.executor.execute(new androidx.media3.exoplayer.audio.e_2(controller, requestId, 3));
                }
                // Every tap that passes the gate records a trace and a manual collage color-switch
                // analytics event.
                Tracer.trace(CollageTrace.TAG, new EventAttributeSupplier(11));
                AnalyticsTracker.trackWithProperties(AnalyticsEvent.CREATIVE_COLOR_SWITCH_CLICK, AnalyticsTracker.buildProperties("effect_id", "collage", "color_match_type", "manual"));
                return true;
            default:
                return super.onSingleTapUp(e);
        }
    }

    /**
     * For kind 0, flings are ignored while zoomed past 1.01, because single-finger drags then pan
     * in ZoomableImageView.onTouchEvent. A null start or end event rejects the fling. Otherwise it
     * counts only when horizontal travel is at least 120 px and not less than vertical travel; for
     * example, dx -200 with dy 50 returns true, while dx 100 returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        switch (kind) {
            case 0:
                ZoomableImageView v = (ZoomableImageView) target;
                if (v.currentScale > 1.01f) {
                    return false;
                }
                if (e1 != null && e2 != null) {
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();
                    if (dy > 120.0f && Math.abs(dy) > Math.abs(dx)) {
                        v.getClass();
                    }
                    if (Math.abs(dx) < 120.0f || Math.abs(dx) < Math.abs(dy)) {
                        return false;
                    }
                    if (dx < 0.0f) {
                        v.getClass();
                    }
                    if (dx > 0.0f) {
                        v.getClass();
                    }
                    return true;
                }
                return false;
            default:
                break;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
