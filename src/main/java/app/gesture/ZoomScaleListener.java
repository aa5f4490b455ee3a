/*
 * Pinch callbacks whose kind picks the target. Kind 0 zooms a ZoomableImageView around the pinch
 * focus and notifies its zoom listener at the start and end. Any other kind drives camera zoom on
 * a CameraCaptureActivity. For the camera, begin copies the current zoom into pinchZoom. Each
 * scale step multiplies it, clamps it and sends it to the controller. End sends a final setZoom
 * carrying the zoom generation and logs the final value.
 */
package app.gesture;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.view.KeyEvent;
import android.view.ScaleGestureDetector;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.camera.CameraController;
import device.CameraDeviceInfo;
import app.gallery.PointOfInterestTouchHandler;
import image.ZoomListenerAdapter;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public ZoomScaleListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * A camera that is not the back camera refuses the pinch; returning false makes
     * ScaleGestureDetector skip onScale and onScaleEnd for this gesture.
     */
    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        switch (kind) {
            case 0:
                ZoomInteractionListener listener = ((ZoomableImageView) target).zoomListener;
                if (listener != null) {
                    ((Function0) ((ZoomListenerAdapter) listener).primary).invoke();
                    break;
                }
                break;
            default:
                CameraCaptureActivity activity = (CameraCaptureActivity) target;
                if (!activity.cameraController.isBack) {
                    return false;
                }
                activity.onUserGesture("pinch_zoom");
                activity.setZoomGestureActive(true);
                // pinchZoom starts from currentZoom, so the per-event factors in onScale compound
                // from the zoom in effect when the pinch began.
                activity.pinchZoom = activity.currentZoom;
                activity.pinching = true;
                PointOfInterestTouchHandler handler = activity.poiTouchHandler;
                // Any pending point-of-interest gesture is cancelled when the pinch starts.
                if (handler != null) {
                    handler.cancelPendingGesture();
                }
                CameraDeviceInfo zoomState = activity.cameraController.zoomState;
                // The generation is bumped at every pinch start; onScaleEnd passes the value read
                // at that point to setZoom.
                zoomState.zoomGeneration.incrementAndGet();
                zoomState.zoomGestureActive = true;
                break;
        }
        return true;
    }

    /**
     * getScaleFactor is relative to the previous event, so both branches keep a running product.
     * For example, pinchZoom 2.0 with factor 1.1 gives 2.2 before clampZoom; the image branch
     * applies the same factor through zoomAt.
     */
    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        switch (kind) {
            case 0:
                ZoomableImageView.zoomAt((ZoomableImageView) target, detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                break;
            default:
                CameraCaptureActivity activity = (CameraCaptureActivity) target;
                activity.onUserGesture("pinch_zoom");
                activity.pinchZoom = activity.clampZoom(detector.getScaleFactor() * activity.pinchZoom);
                activity.cameraController.setZoom(activity.pinchZoom);
                break;
        }
        return true;
    }

    /**
     * For kind 0, the settled scale is reported through the listener's secondary callback, the
     * same one the double-tap reset uses.
     */
    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        switch (kind) {
            case 0:
                ZoomableImageView v = (ZoomableImageView) target;
                ZoomInteractionListener listener = v.zoomListener;
                if (listener != null) {
                    ((Function1) ((ZoomListenerAdapter) listener).secondary).invoke(Float.valueOf(v.currentScale));
                    break;
                }
                break;
            default:
                CameraCaptureActivity activity = (CameraCaptureActivity) target;
                // Clearing pinching first, then the final setZoom passes true and the current
                // generation along with the last clamped pinchZoom.
                activity.pinching = false;
                CameraController controller = activity.cameraController;
                float f = activity.pinchZoom;
                controller.setZoom(f, true, controller.zoomState.zoomGeneration.get());
                // Analytics records the zoom value the pinch ended on.
                Object[] postArgs = new Object[]{"zoom_scale", Float.valueOf(activity.pinchZoom)};
                AnalyticsTracker.trackWithProperties(AnalyticsEvent.ZOOM_PINCH_ADJUST_DRAG_END, AnalyticsTracker.buildProperties(postArgs));
                break;
        }
    }
}
