/*
 * Serves three kinds of layout target with one listener type, and kind decides how target is cast.
 * Kind 0 serves the capture activity: it refreshes surface and overlay bounds, sets preview
 * visibility, reconfigures the camera transform when the view size changes, and drives an active
 * aspect-ratio transition once the target layout has a new size. Kind 1 refreshes the relight
 * activity's preview. Any other kind treats target as a view and, if a shutter touch-area state is
 * installed, bumps its counter and then either clears the touch delegate or posts an update.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.PolaroidRelightActivity;
import ai.ellalin.lumaq.R;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.PathInterpolator;

import app.album2.AppUtilsKt;
import app.camera.CameraController;
import app.camera.Strings;
import app.camera6.AnimatorBoundsUpdater;
import app.camera6.AspectRatioTransition;
import app.camera6.PreviewView;
import app.camera6.TouchDelegateState;
import app.camera6.TransitionEndListener;

import java.lang.ref.WeakReference;

public final class ViewLayoutChangeListener implements View.OnLayoutChangeListener {
    /**
     * Typed as KeyEvent.Callback because both activities and views implement it; onLayoutChange
     * casts it by kind, so a kind that does not match the target throws ClassCastException.
     */
    public final KeyEvent.Callback target;
    public final int kind;

    public ViewLayoutChangeListener(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean visible = true;
        switch (this.kind) {
            case 0:
                CameraCaptureActivity cameraCaptureActivity = (CameraCaptureActivity) this.target;
                boolean debugEnabled = CameraCaptureActivity.DEBUG_ENABLED;
                cameraCaptureActivity.refreshSurfaceBounds();
                cameraCaptureActivity.refreshOverlayBounds();
                // The preview is shown only when a preview window exists and the preview is
                // stable.
                if (!cameraCaptureActivity.hasPreviewWindow() || !cameraCaptureActivity.previewStable) {
                    visible = false;
                }
                cameraCaptureActivity.updatePreviewVisibility(visible);
                CameraController cameraController = cameraCaptureActivity.cameraController;
                if (cameraController != null) {
                    TextureView textureView = cameraCaptureActivity.previewTexture;
                    if (textureView != null) {
                        int width = right - left;
                        int height = bottom - top;
                        int oldWidth = oldRight - oldLeft;
                        int oldHeight = oldBottom - oldTop;
                        // The transform is reconfigured only on a real size change, for example
                        // from 1080x1920 to 1080x1440, and not when the view merely moves at the
                        // same width and height.
                        if (width != oldWidth || height != oldHeight) {
                            // Reassigns the controller's texture view before the transform is
                            // computed from that view's current size.
                            cameraController.textureView = textureView;
                            cameraController.configureTransform(textureView.getWidth(), textureView.getHeight());
                        }
                    }
                }
                AspectRatioTransition aspectRatioTransition = cameraCaptureActivity.aspectTransition;
                if (aspectRatioTransition != null) {
                    int targetWidth = right - left;
                    int targetHeight = bottom - top;
                    PreviewView previewView = aspectRatioTransition.preview;
                    // Starts the target stage once: the transition must be active, the new size
                    // must be non-zero and differ from the source preview size, and fromReady must
                    // still be false. Setting fromReady below keeps later layouts from restarting
                    // it.
                    if (aspectRatioTransition.active && targetWidth > 0 && targetHeight > 0 && ((targetWidth != aspectRatioTransition.previewWidth || targetHeight != aspectRatioTransition.previewHeight) && !aspectRatioTransition.fromReady)) {
                        aspectRatioTransition.fromReady = true;
                        aspectRatioTransition.toReady = false;
                        aspectRatioTransition.snapshotReady = false;
                        aspectRatioTransition.frameCount = 0;
                        previewView.getClass();
                        RectF dstRect = previewView.dstRect;
                        // Copied so the start bounds of the animation stay fixed while dstRect is
                        // changed.
                        RectF fromRect = new RectF(dstRect);
                        Rect targetBounds = AspectRatioTransition.relativeBounds(aspectRatioTransition.toView, aspectRatioTransition.container);
                        RectF toRect = new RectF(targetBounds);
                        StringBuilder builder = new StringBuilder("target layout ready: token=");
                        builder.append(aspectRatioTransition.token);
                        builder.append(", source=");
                        builder.append(aspectRatioTransition.previewWidth);
                        builder.append("x");
                        Strings.appendIntPair(builder, aspectRatioTransition.previewHeight, ", target=", targetWidth, "x");
                        Strings.logAppendInt(builder, "AspectRatioTransition", targetHeight);
                        // Animates only if at least one edge moves by half a pixel or more; for
                        // example, a left edge going from 0 to 0.3 with the other edges unchanged
                        // snaps instead.
                        if (Math.abs(fromRect.left - toRect.left) >= 0.5f || Math.abs(fromRect.top - toRect.top) >= 0.5f || Math.abs(fromRect.right - toRect.right) >= 0.5f || Math.abs(fromRect.bottom - toRect.bottom) >= 0.5f) {
                            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                            aspectRatioTransition.animator = animator;
                            animator.setDuration(300L);
                            // Uses a cubic easing curve with control points (0.4, 0) and (0.2, 1)
                            // over 300 ms.
                            animator.setInterpolator(new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f));
                            animator.addUpdateListener(new AnimatorBoundsUpdater(aspectRatioTransition, fromRect, toRect));
                            animator.addListener(new TransitionEndListener(aspectRatioTransition, animator, toRect));
                            animator.start();
                            break;
                        } else {
                            // The bounds already match, so the final rect is applied directly and
                            // the transition is marked snapshot-ready before trying to finish.
                            dstRect.set(toRect);
                            previewView.invalidate();
                            aspectRatioTransition.snapshotReady = true;
                            aspectRatioTransition.tryFinish();
                            break;
                        }
                    }
                }
                break;
            case 1:
                PolaroidRelightActivity polaroidRelightActivity = (PolaroidRelightActivity) this.target;
                WeakReference activeInstance = PolaroidRelightActivity.activeInstance;
                polaroidRelightActivity.refreshPreview();
                break;
            default:
                View targetView = (View) this.target;
                Object tag = targetView.getTag(R.id.tag_camera_home_shutter_touch_area_state);
                // The state object lives in a view tag; it is created and stored on first use so
                // that later layout passes find the same instance.
                TouchDelegateState touchDelegateState = tag instanceof TouchDelegateState ? (TouchDelegateState) tag : new TouchDelegateState();
                if (!(tag instanceof TouchDelegateState)) {
                    targetView.setTag(R.id.tag_camera_home_shutter_touch_area_state, touchDelegateState);
                }
                if (touchDelegateState.installed) {
                    // The counter goes up on every layout while the state is installed, and the
                    // posted action receives the value as of this layout.
                    touchDelegateState.slop++;
                    // A visibility other than 0 (View.VISIBLE) means the view is invisible or
                    // gone, so the touch delegate is cleared instead of updated.
                    if (targetView.getVisibility() != 0) {
                        AppUtilsKt.clearTouchDelegate(touchDelegateState);
                    } else {
                        int slop = touchDelegateState.slop;
                        targetView.post(new androidx.media3.common.util.c_2(targetView, touchDelegateState, slop, 15));
                    }
                }
                break;
        }
    }
}
