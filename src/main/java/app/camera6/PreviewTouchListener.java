/*
 * Touch listener for the camera preview. Mode 0 runs the full gesture pipeline, and any other mode
 * only offers the event to the activity's overlay. In mode 0 the overlay goes first; if it does
 * not take the event and the mode sheet is absent or collapsed, each event passes through several
 * stages in turn. These are optional forwarding to a target view, excluded-control checks, pointer
 * counting, the activity's preview dispatch, horizontal swipe detection for switching modes, and
 * the point-of-interest handler's long press, vertical drag and exposure pan. Gesture state lives
 * in fields on the activity and on the point-of-interest handler. It is set on ACTION_DOWN and
 * reset on ACTION_UP or ACTION_CANCEL, so later events of a gesture rely on what its DOWN
 * recorded.
 */
package app.camera6;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.diagnostics.TaggedRunnable;
import ai.ellalin.lumaq.ui.camera.PointOfInterestView;
import app.camera.creative.CameraOverlayController;
import app.camera3.CameraInteractionHandler;
import spring.SpringValue;
import app.gallery.PointOfInterestTouchHandler;
import app.postcard.StarCollageRenderer;

import android.os.Handler;
import android.util.Range;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public final class PreviewTouchListener implements View.OnTouchListener {
    /**
     * Chooses the branch in onTouch: 0 for the full preview pipeline, any other value for
     * overlay-only handling.
     */
    public final int mode;
    public final CameraInteractionHandler owner;

    public PreviewTouchListener(CameraInteractionHandler interactionHandler, int mode) {
        this.mode = mode;
        this.owner = interactionHandler;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent event) {
        boolean consumed;
        CameraInteractionHandler cameraInteractionHandler = this.owner;
        switch (mode) {
            case 0:
                CameraCaptureActivity cameraCaptureActivity = cameraInteractionHandler.activity;
                // The overlay has first claim; when it consumes the event, none of the preview
                // handling below runs.
                if (cameraCaptureActivity.handleOverlayTouch(event)) {
                    consumed = true;
                } else {
                    CameraModeSheetController cameraModeSheetController = cameraCaptureActivity.modeSheetController;
                    // With the mode sheet in any state but COLLAPSED, the event skips all preview
                    // handling but is still reported as consumed.
                    if (cameraModeSheetController == null || cameraModeSheetController.presentationState.b_4 == PanelState2.COLLAPSED) {
                        int maskedAction = event.getActionMasked();
                        boolean forwarded = false;
                        // Forwarding needs both the target and its view. If either is null the
                        // flag is cleared, so an earlier gesture's forwarding cannot carry over.
                        if (cameraCaptureActivity.touchForwardTarget == null || cameraCaptureActivity.touchForwardView == null) {
                            cameraCaptureActivity.forwardingTouch = false;
                        } else {
                            // Whether to forward is decided only on ACTION_DOWN, and the result
                            // then holds for every later event of the gesture.
                            if (maskedAction == MotionEvent.ACTION_DOWN) {
                                boolean forward = false;
                                if (cameraCaptureActivity.isTouchForwardingEnabled()) {
                                    View forwardView = cameraCaptureActivity.touchForwardView;
                                    float rawX = event.getRawX();
                                    float rawY = event.getRawY();
                                    // A hidden view, or one not yet laid out, never receives
                                    // forwarded touches.
                                    if (forwardView.getVisibility() == View.VISIBLE && forwardView.getWidth() > 0 && forwardView.getHeight() > 0) {
                                        int[] location = new int[2];
                                        forwardView.getLocationOnScreen(location);
                                        // Converts screen coordinates to view-local ones. With the
                                        // view at screen (100, 200) and a raw touch at (150, 260),
                                        // the local point is (50, 60).
                                        float localX = rawX - location[0];
                                        float localY = rawY - location[1];
                                        // The touch must lie inside the view and no lower than the
                                        // starRadius value for the view's size, so only a top band
                                        // of the view is eligible.
                                        if (0.0f <= localX && localX <= forwardView.getWidth() && 0.0f <= localY && localY <= forwardView.getHeight() && localY <= StarCollageRenderer.INSTANCE.starRadius(forwardView.getWidth(), forwardView.getHeight())) {
                                            forward = true;
                                        }
                                    }
                                }
                                cameraCaptureActivity.forwardingTouch = forward;
                            }
                            if (cameraCaptureActivity.forwardingTouch) {
                                // A second pointer ends forwarding. The target gets a copy of the
                                // event turned into ACTION_CANCEL so it can abandon its gesture,
                                // and the copy is recycled because obtain takes it from a shared
                                // pool.
                                if (event.getPointerCount() > 1 || maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
                                    MotionEvent motionEvent = MotionEvent.obtain(event);
                                    motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                                    cameraCaptureActivity.touchForwardTarget.onTouchEvent(motionEvent);
                                    motionEvent.recycle();
                                    cameraCaptureActivity.forwardingTouch = false;
                                } else {
                                    // Single-pointer events go to the target unchanged. Setting
                                    // forwarded then blocks swipe and point-of-interest handling
                                    // for this event.
                                    cameraCaptureActivity.touchForwardTarget.onTouchEvent(event);
                                    forwarded = true;
                                    if (maskedAction == MotionEvent.ACTION_UP || maskedAction == MotionEvent.ACTION_CANCEL) {
                                        cameraCaptureActivity.forwardingTouch = false;
                                    }
                                }
                            }
                        }
                        // On ACTION_DOWN over the album notice or an excluded control, the gesture
                        // is marked with -1 and returned without reaching the preview. Any
                        // forwarding decided above still applies.
                        if (maskedAction == MotionEvent.ACTION_DOWN) {
                            CameraViewHolder cameraViewHolder = cameraCaptureActivity.viewHolder;
                            if (cameraViewHolder != null && (cameraViewHolder.albumPermissionUsageNotice.getVisibility() == View.VISIBLE || cameraCaptureActivity.isTouchInside(event, cameraCaptureActivity.viewHolder.cameraPermissionPrompt) || cameraCaptureActivity.isTouchInside(event, cameraCaptureActivity.gestureExcludedView) || cameraCaptureActivity.isTouchInside(event, cameraCaptureActivity.gestureExcludedPanel) || cameraCaptureActivity.isTouchInside(event, cameraCaptureActivity.gestureExcludedBar) || cameraCaptureActivity.isTouchInside(event, cameraCaptureActivity.gestureExcludedButton))) {
                                cameraCaptureActivity.touchPointerCount = -1;
                                cameraCaptureActivity.swipeHandled = false;
                                return true;
                            } else {
                                // Records the start point that later swipe distances are measured
                                // from, and resets the per-gesture state.
                                cameraCaptureActivity.touchDownX = event.getX();
                                cameraCaptureActivity.touchDownY = event.getY();
                                cameraCaptureActivity.touchPointerCount = 1;
                                cameraCaptureActivity.swipeHandled = false;
                            }
                        } else {
                            // Keeps the most pointers seen in this gesture. Once it has been
                            // multi-touch, no swipe can fire until UP or CANCEL resets the count.
                            // A count of -1 marks a gesture that began on an excluded control.
                            if (cameraCaptureActivity.touchPointerCount < 0) {
                                // An excluded gesture stays swallowed until it ends, when the lock
                                // and the count are reset.
                                if (maskedAction == MotionEvent.ACTION_UP || maskedAction == MotionEvent.ACTION_CANCEL) {
                                    cameraCaptureActivity.gestureLocked = false;
                                    cameraCaptureActivity.touchPointerCount = 0;
                                }
                                return true;
                            }
                            cameraCaptureActivity.touchPointerCount = Math.max(cameraCaptureActivity.touchPointerCount, event.getPointerCount());
                        }
                        // Every event of a non-excluded gesture reaches the preview dispatch,
                        // including forwarded ones and those after a swipe.
                        cameraCaptureActivity.dispatchPreviewTouch(event);
                        // Swipes are checked only on ACTION_MOVE, and only for single-pointer
                        // gestures that are not forwarded, not locked and not already used for a
                        // swipe.
                        if (maskedAction == MotionEvent.ACTION_MOVE && !forwarded && !cameraCaptureActivity.swipeHandled && !cameraCaptureActivity.gestureLocked && cameraCaptureActivity.touchPointerCount == 1) {
                            int touchSlop = cameraCaptureActivity.touchSlop;
                            float density = cameraCaptureActivity.getResources().getDisplayMetrics().density;
                            float x = event.getX() - cameraCaptureActivity.touchDownX;
                            float y = event.getY() - cameraCaptureActivity.touchDownY;
                            // A swipe needs horizontal travel of at least max(48dp, twice the
                            // touch slop), and that travel must be at least 1.5 times the vertical
                            // travel. With density 3 and slop 24 the threshold is 144 px. Then dx
                            // −160 with dy 90 gives LEFT, since 135 ≤ 160, while dy 120 gives
                            // null, since 180 > 160.
                            SwipeDirection swipeDirection = (cameraCaptureActivity.touchPointerCount != 1 || density <= 0.0f) ? null : Math.abs(x) < Math.max(48.0f * density, touchSlop * 2.0f) ? null : (Math.abs(x) < Math.abs(y) * 1.5f ? null : x < 0.0f ? SwipeDirection.LEFT : SwipeDirection.RIGHT);
                            // Transient UI is dismissed on any recognised swipe while a mode sheet
                            // exists, even if no adjacent mode is found.
                            if ((swipeDirection == null || cameraCaptureActivity.modeSheetController == null) ? false : true) {
                                cameraCaptureActivity.dismissTransientUi();
                            }
                            if (swipeDirection != null) {
                                CameraModeSheetController modeSheet = cameraCaptureActivity.modeSheetController;
                                // Only a non-null result from swipeToAdjacentMode counts. It marks
                                // the gesture as swiped, so later moves skip both swipe and
                                // point-of-interest handling, and it cancels any pending
                                // point-of-interest gesture.
                                if ((modeSheet != null ? modeSheet.swipeToAdjacentMode(swipeDirection) : null) != null) {
                                    cameraCaptureActivity.swipeHandled = true;
                                    cameraCaptureActivity.onModeSwiped();
                                    PointOfInterestTouchHandler pointOfInterestTouchHandler = cameraCaptureActivity.poiTouchHandler;
                                    if (pointOfInterestTouchHandler != null) {
                                        pointOfInterestTouchHandler.cancelPendingGesture();
                                    }
                                }
                            }
                        }
                        // Point-of-interest handling sees only events that were not forwarded, in
                        // gestures that have not produced a swipe.
                        if (!forwarded && !cameraCaptureActivity.swipeHandled) {
                            PointOfInterestTouchHandler poiHandler = cameraCaptureActivity.poiTouchHandler;
                            if (poiHandler != null) {
                                int slop = poiHandler.touchSlop;
                                CameraInteractionHandler poiOwner = poiHandler.interactionHandler;
                                Handler mainHandler = poiHandler.mainHandler;
                                TaggedRunnable longPressRunnable = poiHandler.longPressRunnable;
                                PointOfInterestView poiView = poiHandler.poiView;
                                int poiAction = event.getActionMasked();
                                if (poiAction == MotionEvent.ACTION_DOWN) {
                                    // Tracks the first pointer and snapshots the exposure index,
                                    // so later pans are relative to the value at touch-down.
                                    poiHandler.activePointerId = event.getPointerId(0);
                                    poiHandler.downX = event.getX(0);
                                    poiHandler.downY = event.getY(0);
                                    CameraCaptureActivity downActivity = poiOwner.activity;
                                    poiHandler.startExposureIndex = downActivity.exposureIndex;
                                    // While the activity is forwarding this gesture, the handler
                                    // rejects it and schedules no long press.
                                    poiHandler.longPressPending = poiHandler.touchAccepted = !downActivity.forwardingTouch;
                                    poiHandler.exposurePanning = false;
                                    poiHandler.longPressActive = false;
                                    poiHandler.gestureCancelled = false;
                                    CameraOverlayController overlayController;
                                    // Vertical drag needs no capture in progress and an overlay
                                    // controller that reports ready.
                                    boolean verticalDragAvailable = !downActivity.captureInProgress.get()
                                            && (overlayController = downActivity.overlayController) != null
                                            && overlayController.isReady();
                                    boolean onHandle = false;
                                    if (verticalDragAvailable && poiHandler.touchAccepted) {
                                        float downX = poiHandler.downX;
                                        float downY = poiHandler.downY;
                                        SpringValue target = poiView.anchor;
                                        // The handle hit test runs only when the marker has a
                                        // target, is visible and has a non-null anchor; otherwise
                                        // onHandle stays false.
                                        if (poiView.hasTarget && poiView.getVisibility() == View.VISIBLE && target != null) {
                                            int rotationDegrees = poiView.rotationDegrees;
                                            float scale = poiView.density;
                                            // Normalises any rotation into 0–359 before
                                            // converting, so −90 becomes 270.
                                            double radians = Math.toRadians((rotationDegrees % 360 + 360) % 360);
                                            float cos = (float) Math.cos(radians);
                                            float sin = (float) Math.sin(radians);
                                            float offsetX = downX - target.x;
                                            float offsetY = downY - target.y;
                                            // Touch position in the rotated frame of the point of interest marker
                                            float along = offsetY * sin + offsetX * cos;
                                            float across = offsetY * cos + -offsetX * sin;
                                            // The handle sits on the opposite side of the anchor
                                            // when the anchor is near the right edge.
                                            float side = target.nearRightEdge ? -1.0f : 1.0f;
                                            float halfHandleWidth = scale * 48.0f / 2.0f;
                                            // The handle is a box 48dp wide, centred 46dp along
                                            // the marker axis, and 151dp tall across it. At
                                            // density 2 a hit needs along between 44 and 140 px
                                            // (−140 to −44 when flipped) and an absolute across of
                                            // at most 151 px.
                                            if (Math.abs(along - side * 46.0f * scale) <= halfHandleWidth
                                                    && Math.abs(across) <= scale * 151.0f / 2.0f) {
                                                onHandle = true;
                                            }
                                        }
                                    }
                                    // A touch on the handle rules out vertical drag for the whole
                                    // gesture.
                                    poiHandler.verticalDragAllowed = verticalDragAvailable && !onHandle;
                                    poiHandler.verticalDragActive = false;
                                    // Clearing the previous callback first keeps at most one long
                                    // press pending. An accepted touch then schedules a new one
                                    // 500 ms out.
                                    mainHandler.removeCallbacks(longPressRunnable);
                                    if (poiHandler.touchAccepted) {
                                        mainHandler.postDelayed(longPressRunnable, 500L);
                                    }
                                } else if (poiAction == MotionEvent.ACTION_UP) {
                                    // ACTION_UP and ACTION_CANCEL both end the gesture through
                                    // finishGesture, differing only in the flag passed.
                                    poiHandler.finishGesture(event, false);
                                } else if (poiAction == MotionEvent.ACTION_MOVE) {
                                    int pointerId = poiHandler.activePointerId;
                                    // Moves are ignored when no pointer is tracked or after the
                                    // gesture has been cancelled.
                                    if (pointerId != -1 && !poiHandler.gestureCancelled) {
                                        int pointerIndex = event.findPointerIndex(pointerId);
                                        // If the tracked pointer is no longer in the event, the
                                        // pending gesture is cancelled.
                                        if (pointerIndex < 0) {
                                            poiHandler.cancelPendingGesture();
                                        } else {
                                            float moveX = event.getX(pointerIndex);
                                            float moveY = event.getY(pointerIndex);
                                            float dx = moveX - poiHandler.downX;
                                            float dy = moveY - poiHandler.downY;
                                            // Once a vertical drag has started, later moves do
                                            // nothing more here.
                                            if (!poiHandler.verticalDragActive) {
                                                if (poiHandler.verticalDragAllowed) {
                                                    // A vertical drag starts when dy passes the slop and
                                                    // exceeds dx. It replaces the long press and hides
                                                    // the swipe hint.
                                                    if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) {
                                                        poiHandler.verticalDragActive = true;
                                                        poiHandler.longPressPending = false;
                                                        mainHandler.removeCallbacks(longPressRunnable);
                                                        CameraOverlayController overlayController = poiOwner.activity.overlayController;
                                                        if (overlayController != null) {
                                                            overlayController.getSwipeHintHelper().hide();
                                                        }
                                                    } else if (Math.hypot(dx, dy) > slop) {
                                                        poiHandler.longPressPending = false;
                                                        mainHandler.removeCallbacks(longPressRunnable);
                                                    }
                                                } else if (poiHandler.touchAccepted && (poiHandler.exposurePanning || !(Math.hypot(dx, dy) <= slop))) {
                                                    poiHandler.longPressPending = false;
                                                    mainHandler.removeCallbacks(longPressRunnable);
                                                    if (poiView.hasTarget && poiView.getVisibility() == View.VISIBLE) {
                                                        // The first pan move logs the pan and closes any
                                                        // popup. It keeps the marker fully opaque by
                                                        // cancelling its pending hide and animation, and
                                                        // signals that an exposure interaction has started.
                                                        if (!poiHandler.exposurePanning) {
                                                            poiHandler.exposurePanning = true;
                                                            CameraCaptureActivity panActivity = poiOwner.activity;
                                                            panActivity.logInteraction("poi_exposure_pan");
                                                            panActivity.dismissPopup(true);
                                                            if (poiView.hasTarget) {
                                                                poiView.handler.removeCallbacks(poiView.hideRunnable);
                                                                poiView.animate().cancel();
                                                                poiView.setAlpha(1.0f);
                                                            }
                                                            poiOwner.onExposureInteraction(true);
                                                        }
                                                        View previewView = poiHandler.previewView;
                                                        CameraCaptureActivity exposureActivity = poiOwner.activity;
                                                        int rotation = exposureActivity.orientationManager.currentOrientation;
                                                        // The branch below uses dx at 90, dy at 180, −dx at
                                                        // 270 and −dy at 0 or any other value.
                                                        int normalizedRotation = (rotation % 360 + 360) % 360;
                                                        // Pick the drag component that runs along the current display rotation
                                                        if (normalizedRotation != 90) {
                                                            if (normalizedRotation == 180) {
                                                                dx = dy;
                                                            } else if (normalizedRotation == 270) {
                                                                dx = -dx;
                                                            } else {
                                                                dx = -dy;
                                                            }
                                                        }
                                                        // Travel is the preview's height, or its width when
                                                        // the raw rotation is 90 or 270, less 56dp. It is
                                                        // never below 1, so a tiny view cannot cause a
                                                        // division by zero.
                                                        float travel = Math.max(1.0f,
                                                                (rotation != 90 && rotation != 270 ? previewView.getHeight() : previewView.getWidth())
                                                                        - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56.0f, previewView.getResources().getDisplayMetrics()));
                                                        Range range = exposureActivity.cameraController.getExposureRange();
                                                        int startIndex = poiHandler.startExposureIndex;
                                                        int lower = (Integer) range.getLower();
                                                        int upper = (Integer) range.getUpper();
                                                        // Ordering the bounds lets a range whose upper value
                                                        // is below its lower value still clamp correctly.
                                                        int minIndex = Math.min(lower, upper);
                                                        int maxIndex = Math.max(lower, upper);
                                                        // Maps the drag fraction onto the full index span,
                                                        // adds the start index, then clamps. With travel
                                                        // 1000, range −12..12 and start 0, a 250 px drag
                                                        // gives round(0.25 × 24) = 6. A 1200 px drag gives
                                                        // 29, which is clamped to 12.
                                                        int newIndex = Math.max(minIndex,
                                                                Math.min(maxIndex,
                                                                        Math.round(dx / Math.max(1.0f, travel) * (maxIndex - minIndex)) + startIndex));
                                                        // Only a changed index switches off auto exposure,
                                                        // refreshes the controls, applies the index and
                                                        // notifies the handler.
                                                        if (newIndex != exposureActivity.exposureIndex) {
                                                            exposureActivity.autoExposure = false;
                                                            exposureActivity.refreshExposureControls();
                                                            exposureActivity.applyExposureIndex(newIndex);
                                                            poiHandler.onExposureIndexChanged(newIndex);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (poiAction == MotionEvent.ACTION_CANCEL) {
                                    poiHandler.finishGesture(event, true);
                                } else if (poiAction == MotionEvent.ACTION_POINTER_DOWN) {
                                    poiHandler.cancelPendingGesture();
                                } else if (poiAction == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() > 2) {
                                    poiHandler.cancelPendingGesture();
                                }
                            }
                        }
                        // Resets the activity's per-gesture state at the end of every non-excluded
                        // gesture; forwardingTouch is cleared separately above.
                        if (maskedAction == MotionEvent.ACTION_UP || maskedAction == MotionEvent.ACTION_CANCEL) {
                            cameraCaptureActivity.gestureLocked = false;
                            cameraCaptureActivity.swipeHandled = false;
                            cameraCaptureActivity.touchPointerCount = 0;
                        }
                    }
                    // In mode 0, every event the overlay did not take is reported as consumed,
                    // including those ignored while the sheet is open.
                    consumed = true;
                }
                return consumed;
            default:
                CameraCaptureActivity activity = cameraInteractionHandler.activity;
                return activity.handleOverlayTouch(event);
        }
    }
}
