/*
 * Image view that draws its drawable through a matrix. At scale 1 the drawable is fitted into the
 * padded viewport; the user can zoom by pinch or double tap up to maxScale and pan while zoomed.
 * onTouchEvent feeds each event to a ScaleGestureDetector and a GestureDetector, which call back
 * through ZoomScaleListener and GestureTapListener with kind 0; single-pointer panning is handled
 * directly. fitImageToView rebuilds imageMatrix for scale 1, zoomAt and panning post changes onto
 * it, and centerImage keeps content centred or flush with the viewport edges. updateFocusPoint
 * saves the zoom and the normalized point at the viewport centre, and the next setImageDrawable
 * reapplies them.
 */
package app.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public final class ZoomableImageView extends AppCompatImageView {
    /**
     * Working matrix owned by the view; changes are pushed with setImageMatrix after each update.
     */
    public final Matrix imageMatrix;
    public final RectF imageRect;
    /**
     * Scratch rectangles reused to map drawable bounds through imageMatrix without allocating on
     * every move event.
     */
    public final RectF transformedRect;
    public float maxScale;
    /**
     * Factor applied by a double tap from the fitted state; setDoubleTapScale keeps it at least 1.
     */
    public float doubleTapScale;
    public boolean doubleTapEnabled;
    public boolean fitHeight;
    /**
     * When true, a horizontal drag that pushes past an image edge is handed to the parent instead
     * of panning.
     */
    public boolean parentPagingAtEdge;
    /**
     * Drawable-to-view pixel scale at currentScale 1, computed by fitImageToView.
     */
    public float baseScale;
    /**
     * Zoom multiplier over baseScale, kept within 1 and maxScale; values above 1.01 count as
     * zoomed in throughout the gesture logic.
     */
    public float currentScale;
    /**
     * -1 while no pointer is being tracked.
     */
    public int activePointerId;
    public float lastTouchX;
    public float lastTouchY;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    /**
     * Zoom and normalized focus saved by updateFocusPoint and consumed by the next
     * setImageDrawable call with a non-null drawable.
     */
    public FeedbackException pendingFocus;
    public CarouselCallback tapListener;
    public ZoomInteractionListener zoomListener;

    public ZoomableImageView(Context context) {
        super(context);
        this.imageMatrix = new Matrix();
        this.imageRect = new RectF();
        this.transformedRect = new RectF();
        this.maxScale = 4.0f;
        this.doubleTapScale = 2.5f;
        this.doubleTapEnabled = true;
        this.baseScale = 1.0f;
        this.currentScale = 1.0f;
        this.activePointerId = -1;
        // MATRIX scale type is needed for setImageMatrix to control how the drawable is drawn.
        super.setScaleType(ImageView.ScaleType.MATRIX);
        this.scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this, 0));
        this.gestureDetector = new GestureDetector(context, new GestureTapListener(this, 0));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        currentScale = 1.0f;
        fitImageToView();
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // While a focus is pending, a null drawable is ignored so the saved zoom survives until an
        // image arrives.
        FeedbackException pending = pendingFocus;
        if (pending != null && drawable == null) {
            return;
        }
        // The pending focus is consumed here even if the sizes below turn out unusable, in which
        // case the image just stays fitted.
        pendingFocus = null;
        super.setImageDrawable(drawable);
        currentScale = 1.0f;
        fitImageToView();
        if (pending != null) {
            Drawable image = getDrawable();
            int drawableWidth = image == null ? 0 : image.getIntrinsicWidth();
            int drawableHeight = image == null ? 0 : image.getIntrinsicHeight();
            int viewportWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewportHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            if (drawableWidth > 0 && drawableHeight > 0 && viewportWidth > 0 && viewportHeight > 0) {
                // The saved scale is clamped to 1..maxScale; for example, 6 with maxScale 4
                // becomes 4. At 1.01 or below the fitted matrix is left as is.
                float targetScale = Math.max(1.0f, Math.min(maxScale, pending.scale));
                currentScale = targetScale;
                if (targetScale <= 1.01f) {
                    return;
                }
                float focusX = getPaddingLeft() + (viewportWidth * 0.5f);
                float focusY = getPaddingTop() + (viewportHeight * 0.5f);
                Matrix matrix = imageMatrix;
                // Scales about the viewport centre. The saved normalized point is then scaled by
                // the intrinsic size (0.25, 0.5 of a 1000x800 image is 250, 400), mapped through
                // the matrix, and translated so it lands at the viewport centre. Finally
                // centerImage pulls back any edge gap.
                matrix.postScale(currentScale, currentScale, focusX, focusY);
                float[] focusPoint = {pending.focusX * drawableWidth, pending.focusY * drawableHeight};
                matrix.mapPoints(focusPoint);
                matrix.postTranslate(focusX - focusPoint[0], focusY - focusPoint[1]);
                centerImage();
                super.setImageMatrix(matrix);
            }
        }
    }

    public void setOnSingleTapListener(@Nullable CarouselCallback listener) {
        tapListener = listener;
    }

    public void setOnSwipeListener(@Nullable SwipeListener listener) {
    }

    public void setOnZoomInteractionListener(@Nullable ZoomInteractionListener listener) {
        zoomListener = listener;
    }

    public void setMaximumScale(float maximumScale) {
        // The maximum never drops below 1. If the current zoom exceeds a new maximum, the view
        // resets to the fitted state instead of clamping.
        maxScale = Math.max(1.0f, maximumScale);
        if (currentScale > maxScale) {
            currentScale = 1.0f;
            fitImageToView();
        }
    }

    public void setDoubleTapScale(float scale) {
        doubleTapScale = Math.max(1.0f, scale);
    }

    public void setDoubleTapEnabled(boolean enabled) {
        doubleTapEnabled = enabled;
    }

    public void setParentPagingAtHorizontalEdgeEnabled(boolean enabled) {
        parentPagingAtEdge = enabled;
    }

    public void setFitHeightEnabled(boolean enabled) {
        // Only an actual change resets zoom and refits, so setting the same value again keeps the
        // current zoom.
        if (fitHeight != enabled) {
            fitHeight = enabled;
            currentScale = 1.0f;
            fitImageToView();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see each event before the pan handling below, so pinch and tap callbacks
        // run first.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            // ACTION_DOWN: tracks the first pointer and, when zoomed, stops ancestors from
            // intercepting so the drag pans the image.
            case 0:
                activePointerId = event.getPointerId(0);
                lastTouchX = event.getX(0);
                lastTouchY = event.getY(0);
                getParent().requestDisallowInterceptTouchEvent(currentScale > 1.01f);
                break;
            // ACTION_UP or ACTION_CANCEL ends tracking and lets the parent intercept again.
            case 1:
            case 3:
                activePointerId = -1;
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            // ACTION_MOVE: if the tracked pointer is gone, re-anchor to pointer 0 without moving,
            // so the next move produces no jump.
            case 2:
                int activeIndex = event.findPointerIndex(activePointerId);
                if (activeIndex < 0) {
                    activePointerId = event.getPointerId(0);
                    lastTouchX = event.getX(0);
                    lastTouchY = event.getY(0);
                } else {
                    float touchX = event.getX(activeIndex);
                    float touchY = event.getY(activeIndex);
                    // Pans only when zoomed and no pinch is in progress; during a pinch the image
                    // moves through zoomAt instead.
                    if (!scaleDetector.isInProgress() && currentScale > 1.01f) {
                        float dx = touchX - lastTouchX;
                        float dy = touchY - lastTouchY;
                        // At a horizontal edge, let the parent take over the drag for paging.
                        if (parentPagingAtEdge && !(Math.abs(dx) <= Math.abs(dy))) {
                            Drawable drawable = getDrawable();
                            if (drawable != null) {
                                int drawableWidth = drawable.getIntrinsicWidth();
                                int drawableHeight = drawable.getIntrinsicHeight();
                                if (drawableWidth > 0 && drawableHeight > 0 && getWidth() > 0 && getHeight() > 0) {
                                    imageRect.set(0.0f, 0.0f, drawableWidth, drawableHeight);
                                    imageMatrix.mapRect(transformedRect, imageRect);
                                    float leftBound = getPaddingLeft();
                                    float rightBound = getWidth() - getPaddingRight();
                                    // Edges are compared with 1.5 px slack. For example, with left
                                    // padding 0 and the left edge at -1.0, dragging right (dx +10)
                                    // hands the gesture to the parent and leaves the image still;
                                    // the same holds on the right edge for leftward drags.
                                    if ((dx > 0.0f && transformedRect.left >= leftBound - 1.5f) || (dx < 0.0f && transformedRect.right <= 1.5f + rightBound)) {
                                        getParent().requestDisallowInterceptTouchEvent(false);
                                        lastTouchX = touchX;
                                        lastTouchY = touchY;
                                        return true;
                                    }
                                }
                            }
                        }
                        // Otherwise the view keeps the gesture and moves the image by the finger
                        // delta; centerImage then pulls back any overshoot at the edges.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        imageMatrix.postTranslate(dx, dy);
                        centerImage();
                        super.setImageMatrix(imageMatrix);
                    }
                    // The anchor updates even when not panning, so the first pan delta after a
                    // pinch starts from the latest position.
                    lastTouchX = touchX;
                    lastTouchY = touchY;
                }
                break;
            // ACTION_POINTER_DOWN: a second finger starts a pinch, so ancestors must not
            // intercept.
            case 5:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            // ACTION_POINTER_UP: if the tracked finger lifted, tracking switches to index 1 when
            // index 0 lifted, otherwise to index 0, and re-anchors there to avoid a jump.
            case 6:
                if (event.getPointerId(event.getActionIndex()) == activePointerId) {
                    int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(remainingIndex);
                    lastTouchX = event.getX(remainingIndex);
                    lastTouchY = event.getY(remainingIndex);
                }
                break;
        }
        // Consuming every event keeps the whole gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * baseScale fits the whole drawable in the viewport, or fills the viewport height when
     * fitHeight is on; for example, a 2000x1000 drawable in a 1000x1000 viewport gives min(0.5,
     * 1.0) = 0.5. The offsets come from a_2.t plus padding. Unusable drawable or viewport sizes
     * leave the previous matrix in place.
     */
    public final void fitImageToView() {
        Drawable drawable = getDrawable();
        int viewportWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewportHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewportWidth <= 0 || viewportHeight <= 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        baseScale = fitHeight
                ? viewportHeight / (float) drawableHeight
                : Math.min(viewportWidth / (float) drawableWidth, viewportHeight / (float) drawableHeight);
        float dx = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.t(drawableWidth, baseScale, viewportWidth, 0.5f)
                + getPaddingLeft();
        float dy = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.t(drawableHeight, baseScale, viewportHeight, 0.5f)
                + getPaddingTop();
        // Resetting discards any zoom or pan; every caller here sets currentScale to 1 before
        // calling.
        imageMatrix.reset();
        imageMatrix.postScale(baseScale, baseScale);
        imageMatrix.postTranslate(dx, dy);
        super.setImageMatrix(imageMatrix);
    }

    /**
     * Maps the drawable bounds through imageMatrix and posts the alignOffset shift on each axis.
     * It changes only imageMatrix, so callers push it with setImageMatrix afterwards.
     */
    public final void centerImage() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        imageRect.set(0.0f, 0.0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(transformedRect, imageRect);
        float viewportWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewportHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = alignOffset(transformedRect.left, transformedRect.right, viewportWidth, getPaddingLeft());
        float dy = alignOffset(transformedRect.top, transformedRect.bottom, viewportHeight, getPaddingTop());
        imageMatrix.postTranslate(dx, dy);
    }

    // Centres content that fits the viewport, otherwise pulls a gapped edge back to the viewport bound.
    public static float alignOffset(float start, float end, float viewportLength, float paddingStart) {
        // For example, with padding 0 and viewport 800, content from 400 to 1400 is longer than
        // the viewport and starts past the padding, so the offset is -400. Content of length 600
        // starting at 100 fits, giving 0 + 100 - 100 = 0.
        float contentLength = end - start;
        float viewportEnd = paddingStart + viewportLength;
        if (contentLength <= viewportLength) {
            return paddingStart + ((viewportLength - contentLength) * 0.5f) - start;
        }
        if (start > paddingStart) {
            return paddingStart - start;
        }
        if (end < viewportEnd) {
            return viewportEnd - end;
        }
        return 0.0f;
    }

    /**
     * Inverts imageMatrix to find the drawable pixel under the viewport centre and stores it
     * normalized to 0..1 together with currentScale. For example, centre pixel (500, 300) in a
     * 1000x600 drawable gives (0.5, 0.5). With unknown sizes or a non-invertible matrix,
     * pendingFocus becomes null.
     */
    public final void updateFocusPoint() {
        FeedbackException focus = null;
        Drawable drawable = getDrawable();
        int drawableWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
        int drawableHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
        int viewportWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewportHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawableWidth > 0 && drawableHeight > 0 && viewportWidth > 0 && viewportHeight > 0) {
            Matrix inverse = new Matrix();
            if (imageMatrix.invert(inverse)) {
                float centerX = getPaddingLeft() + (viewportWidth * 0.5f);
                float centerY = getPaddingTop() + (viewportHeight * 0.5f);
                float[] values = {centerX, centerY};
                inverse.mapPoints(values);
                focus = new FeedbackException(
                        currentScale,
                        Math.max(0.0f, Math.min(1.0f, values[0] / drawableWidth)),
                        Math.max(0.0f, Math.min(1.0f, values[1] / drawableHeight)));
            }
        }
        pendingFocus = focus;
    }

    /**
     * The target scale is clamped to 1..maxScale, and only the ratio actually reached is posted
     * around the focus. For example, currentScale 3 with factor 2 and maxScale 4 gives target 4
     * and a posted scale of 4/3.
     */
    public static void zoomAt(ZoomableImageView view, float scaleFactor, float focusX, float focusY) {
        float targetScale = Math.max(1.0f, Math.min(view.maxScale, view.currentScale * scaleFactor));
        float adjustedFactor = targetScale / view.currentScale;
        view.currentScale = targetScale;
        Matrix matrix = view.imageMatrix;
        matrix.postScale(adjustedFactor, adjustedFactor, focusX, focusY);
        view.centerImage();
        view.setImageMatrix(matrix);
    }
}
