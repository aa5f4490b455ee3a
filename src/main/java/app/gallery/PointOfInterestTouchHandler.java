/*
 * Tracks one touch gesture on the camera preview and keeps the point-of-interest view in step with
 * metering frames. At the end of a gesture, finishGesture reads the down position and the gesture
 * flags and picks one outcome: a vertical swipe that steps the creative effect, a tap that places
 * the point, or the end of an exposure pan. It then resets the gesture flags so the next gesture
 * starts clean. cancelPendingGesture sets gestureCancelled so that a later finishGesture neither
 * swipes nor taps. applyFrame and setOffset share lastTrackId, lastState and currentFrame, and
 * setOffset forces a redraw by invalidating lastTrackId.
 */
package app.gallery;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.diagnostics.TaggedRunnable;
import ai.ellalin.lumaq.ui.camera.PointOfInterestView;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.camera.MeteringState;
import app.camera.creative.CameraOverlayController;
import app.camera.creative.CreativeCameraController;
import app.camera2.CameraCreativeEffectV3;
import app.camera2.CameraCreativeEffectV4;
import app.camera3.CameraInteractionHandler;
import app.camera3.DispatchRunnable;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;

public final class PointOfInterestTouchHandler {
    public final View previewView;
    public final PointOfInterestView poiView;
    public final CameraInteractionHandler interactionHandler;
    /**
     * Platform touch slop in pixels. finishGesture needs the full slop before a swipe changes the
     * effect, and half the slop before a swipe is only reported to analytics.
     */
    public final int touchSlop;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Removed from mainHandler in both finishGesture and cancelPendingGesture, so a queued long
     * press cannot fire after the gesture has ended.
     */
    public final TaggedRunnable longPressRunnable = new TaggedRunnable(this, 21);
    /**
     * Added to each frame's focus coordinates before the point is drawn; setOffset changes it and
     * redraws.
     */
    public float offsetX;
    public float offsetY;
    /**
     * Last frame given to applyFrame; setOffset applies it again after the offset moves.
     */
    public MeteringState currentFrame;
    public float downX;
    public float downY;
    /**
     * -1 means no pointer is tracked; finishGesture puts it back to -1.
     */
    public int activePointerId = -1;
    public int startExposureIndex;
    public boolean touchAccepted;
    public boolean longPressPending;
    public boolean exposurePanning;
    public boolean longPressActive;
    public boolean gestureCancelled;
    public boolean verticalDragAllowed;
    public boolean verticalDragActive;
    /**
     * lastTrackId and lastState are compared with each incoming frame's version and state to skip
     * repeats; -1 makes the next frame count as new unless its version is itself -1.
     */
    public long lastTrackId = -1;
    public int lastState = 1;

    public PointOfInterestTouchHandler(View previewView, PointOfInterestView poiView,
                               CameraInteractionHandler interactionHandler) {
        this.previewView = previewView;
        this.poiView = poiView;
        this.interactionHandler = interactionHandler;
        this.touchSlop = ViewConfiguration.get(previewView.getContext()).getScaledTouchSlop();
    }

    /**
     * Abandons the current gesture so finishGesture neither swipes nor taps. A visible point
     * restarts its 3 s hide timer (only while the view is active), and the exposure interaction is
     * reported as over.
     */
    public final void cancelPendingGesture() {
        gestureCancelled = true;
        longPressPending = false;
        mainHandler.removeCallbacks(longPressRunnable);
        if (exposurePanning) {
            PointOfInterestView view = poiView;
            DispatchRunnable hideTask = view.hideRunnable;
            Handler viewHandler = view.handler;
            if (view.hasTarget) {
                viewHandler.removeCallbacks(hideTask);
                viewHandler.postDelayed(hideTask, 3000L);
            }
            interactionHandler.onExposureInteraction(false);
        }
        // Cleared after the report so a following finishGesture does not report the end of the
        // exposure interaction a second time.
        exposurePanning = false;
    }

    // A vertical swipe steps through the creative effects; a plain tap places the point of interest.
    public final void finishGesture(MotionEvent event, boolean konFocusKey) {
        // The long press is dropped first so it cannot fire after the finger lifts.
        mainHandler.removeCallbacks(longPressRunnable);
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // Ties count as horizontal: with dx = 10 and dy = -10 this is false, so neither swipe
        // branch runs.
        boolean isVertical = Math.abs(dy) > Math.abs(dx);
        // verticalDragActive alone is enough for a jump, whatever the distance. Otherwise the drag
        // must be allowed, vertical and longer than the slop; for example, with slop 16, dy = -40
        // and dx = 5 this jumps up. konFocusKey and a cancelled gesture block every swipe.
        boolean effectJump = !konFocusKey && !gestureCancelled && (verticalDragActive
                || (verticalDragAllowed && Math.abs(dy) > touchSlop && isVertical));
        if (effectJump) {
            // An upward finger move (y decreasing) steps to the next effect in the list (+1); a
            // downward move steps to the previous one (-1).
            boolean up = dy < 0;
            CameraCaptureActivity activity = interactionHandler.activity;
            boolean foreground = CameraCaptureActivity.isForeground;
            AnalyticsTracker.track(AnalyticsEvent.CREATIVE_EFFECT_SWIPE,
                    AnalyticsTracker.params("swipe_direction", up ? "up" : "down"));
            CameraOverlayController overlay = activity.overlayController;
            // If there is no overlay, or it is not ready, the swipe is still tracked in analytics
            // but no effect changes.
            if (overlay != null && overlay.isReady()) {
                overlay.getSwipeHintHelper().hide();
                CreativeCameraController selector = overlay.getController();
                if (selector.getAnimalSupported() && selector.getAnimalAvailable().getAsBoolean()) {
                    List groups = CreativeCameraController.GROUP_ORDER;
                    // indexOf returns -1 when the current effect is not in GROUP_ORDER. Swiping up
                    // then gives 0 (NONE) and swiping down gives -2, which is out of range, so
                    // nothing is selected.
                    int index = groups.indexOf(selector.currentModeState().getEffect()) + (up ? 1 : -1);
                    if (index >= 0 && index < groups.size()) {
                        int ordinal = index;
                        // List positions 0 to 3 select fixed effects and position 4 selects the
                        // extra group.
                        switch (ordinal) {
                            case 0:
                                selector.selectEffect(CameraCreativeEffectV4.NONE);
                                break;
                            case 1:
                                selector.selectEffect(CameraCreativeEffectV4.POSTCARD);
                                break;
                            case 2:
                                selector.selectEffect(CameraCreativeEffectV4.RETRO_SPARKLE);
                                break;
                            case 3:
                                selector.selectEffect(CameraCreativeEffectV4.STAR_COLLAGE);
                                break;
                            case 4:
                                selector.selectExtraGroup();
                                break;
                            default:
                                throw new NoWhenBranchMatchedException();
                        }
                    }
                    // Runs even when the index fell off either end, so the current selection is
                    // committed unchanged.
                    selector.commitSelection();
                } else {
                    List effects;
                    // Chooses the effect list to step through from the legacy setting; stepping
                    // past either end leaves the effect where it is.
                    if (selector.getLegacyEnabled()) {
                        effects = CreativeCameraController.EXTENDED_EFFECTS;
                    } else {
                        effects = CreativeCameraController.BASIC_EFFECTS;
                    }
                    int index = effects.indexOf(selector.currentModeState().getEffect()) + (up ? 1 : -1);
                    if (index >= 0 && index < effects.size()) {
                        selector.selectEffect((CameraCreativeEffectV4) effects.get(index));
                    }
                    selector.commitSelection();
                }
            }
        } else {
            // Fires only for a short vertical move: with slop 16, a move with |dy| from 9 to 16
            // counts here, while longer allowed moves already took the jump branch. It only
            // reports the swipe; no effect changes.
            boolean swipeJump = !konFocusKey && !gestureCancelled && verticalDragAllowed
                    && !longPressActive && Math.abs(dy) > (float) touchSlop / 2 && isVertical;
            if (swipeJump) {
                boolean up = dy < 0;
                CameraCaptureActivity activity = interactionHandler.activity;
                boolean foreground = CameraCaptureActivity.isForeground;
                AnalyticsTracker.track(AnalyticsEvent.CREATIVE_EFFECT_SWIPE,
                        AnalyticsTracker.params("swipe_direction", up ? "up" : "down"));
            }
            // The end of an exposure pan takes precedence over a tap: it restarts the 3 s hide
            // timer of a visible point and reports the interaction as over.
            if (exposurePanning) {
                PointOfInterestView view = poiView;
                DispatchRunnable hideTask = view.hideRunnable;
                Handler viewHandler = view.handler;
                if (view.hasTarget) {
                    viewHandler.removeCallbacks(hideTask);
                    viewHandler.postDelayed(hideTask, 3000L);
                }
                interactionHandler.onExposureInteraction(false);
            } else if (!konFocusKey && longPressPending && !gestureCancelled && !longPressActive) {
                CameraCaptureActivity activity = interactionHandler.activity;
                boolean foreground = CameraCaptureActivity.isForeground;
                activity.recordInteraction("poi_tap");
                activity.setUserInteracting(true);
                interactionHandler.handlePointOfInterest(event.getX(), event.getY(), 1);
            }
        }
        // Resets the per-gesture state whichever branch ran, including after a cancel.
        activePointerId = -1;
        longPressPending = false;
        exposurePanning = false;
        longPressActive = false;
        gestureCancelled = false;
        verticalDragAllowed = false;
        verticalDragActive = false;
        touchAccepted = false;
    }

    /**
     * Stores the frame and reports whether a state-4 frame was newly shown. A frame whose version
     * and state both match the last one changes nothing and returns false. State 2 shows the point
     * with false and state 4 with true; any other state hides the point.
     */
    public final boolean applyFrame(MeteringState frame) {
        boolean sameFrame = lastTrackId == frame.version && lastState == frame.state;
        lastTrackId = frame.version;
        lastState = frame.state;
        currentFrame = frame;
        if (sameFrame) return false;
        if (frame.state == 2) {
            poiView.show(frame.focusX + offsetX, frame.focusY + offsetY, false);
            return false;
        }
        if (frame.state == 4) {
            poiView.show(frame.focusX + offsetX, frame.focusY + offsetY, true);
            return true;
        }
        // Any other state tears the point down completely: it clears the target and lock, stops
        // the hide timer and fade, restores scale and alpha, hides the view and drops the anchor.
        poiView.hasTarget = false;
        poiView.locked = false;
        poiView.handler.removeCallbacks(poiView.hideRunnable);
        ValueAnimator animator = poiView.fadeAnimator;
        if (animator != null) {
            animator.cancel();
            poiView.fadeAnimator = null;
        }
        poiView.animate().cancel();
        poiView.scale = 1.0F;
        poiView.setAlpha(1.0F);
        poiView.setVisibility(View.GONE);
        poiView.anchor = null;
        return false;
    }

    /**
     * Does nothing for an unchanged offset. Otherwise it reapplies the stored frame with
     * lastTrackId reset, so the repeat check does not skip it and the point moves to the new
     * offset.
     */
    public final void setOffset(float offsetX, float offsetY) {
        if (this.offsetX == offsetX && this.offsetY == offsetY) return;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        if (currentFrame != null) {
            lastTrackId = -1;
            applyFrame(currentFrame);
        }
    }

    public final void onExposureIndexChanged(int value) {
        Range<Integer> range = interactionHandler.activity.cameraController.getExposureRange();
        // Maps the index linearly onto the exposure range. With range -12..12 and value 6, the
        // fraction is 18 / 24 = 0.75. Values outside the range are not clamped here.
        int span = range.getUpper() - range.getLower();
        // An empty or inverted range gives the centre, 0.5, instead of dividing by zero.
        if (span <= 0) {
            poiView.setExposureFraction(0.5f);
            return;
        }
        poiView.setExposureFraction((float) (value - range.getLower()) / span);
    }
}
