/*
 * Draws a tap-to-focus marker: a focus ring, with a gap and a lock icon when focus is locked, and
 * a vertical exposure slider with a sun icon. The marker is rotated to the device orientation and
 * scaled about an anchor point. show records the tap point, computes the anchor, starts a 300 ms
 * fade animator and schedules hideRunnable for three seconds later. computeAnchor is rerun on size
 * and orientation changes. It stores a SpringValue that onDraw reads for its centre and for which
 * side the slider is on. Exposure changes only redraw.
 */
package ai.ellalin.lumaq.ui.camera;

import ai.ellalin.lumaq.R;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.motion.b_2;

import app.camera3.DispatchRunnable;

import spring.SpringValue;

public final class PointOfInterestView extends View {
    public static final int DEFAULT_ROTATION = 0;

    public final Drawable exposureIcon;
    public final Drawable lockIcon;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density = getResources().getDisplayMetrics().density;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by show with a delay, and removed again on the next show, so an earlier pending hide
     * cannot cut a new marker short.
     */
    public final DispatchRunnable hideRunnable = new DispatchRunnable(this, 9);

    @Nullable
    public ValueAnimator fadeAnimator;
    public SpringValue anchor;
    public float exposureFraction = 0.5f;
    public int rotationDegrees;
    public float scale = 1.0f;
    public float focusX;
    public float focusY;
    public boolean hasTarget;
    public boolean locked;

    public PointOfInterestView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));

        exposureIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_poi_exposure_sun);
        if (exposureIcon != null) {
            exposureIcon.mutate();
        }
        lockIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_poi_lock);
        if (lockIcon != null) {
            lockIcon.mutate();
        }
        setVisibility(GONE);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Returns early before layout and leaves the previous anchor, which may be null, so that
     * onDraw draws nothing.
     */
    public final void computeAnchor() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float centerX = focusX;
        float centerY = focusY;
        int width = getWidth();
        int height = getHeight();
        int rotationDegrees = this.rotationDegrees;
        float density = this.density;

        float ringOffset = 28.0f * density;
        float halfSliderHeight = 63.5f * density;
        float sliderOffset = density * 52.0f;
        float viewWidth = width;
        // The slider moves to the left side when it would overflow the right edge
        boolean onRightEdge = centerX + sliderOffset > viewWidth;

        // The extents are scaled by 1.5, the starting scale set in show, so the clamp covers the
        // marker at its largest size. With density 3 and no edge flip, the box runs from -126 to
        // 234 in x and from -285.75 to 285.75 in y.
        float left = (onRightEdge ? -sliderOffset : -ringOffset) * 1.5f;
        float top = -halfSliderHeight * 1.5f;
        float right = (!onRightEdge ? sliderOffset : ringOffset) * 1.5f;
        float bottom = halfSliderHeight * 1.5f;

        // Bounding box of the indicator after rotating it by the orientation
        double radians = Math.toRadians((rotationDegrees % 360 + 360) % 360);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float[] cornersX = {left, left, right, right};
        float[] cornersY = {top, bottom, top, bottom};
        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (int index = 0; index < 4; index++) {
            float cornerX = cornersX[index];
            float cornerY = cornersY[index];
            float rotatedX = cornerX * cos - cornerY * sin;
            float rotatedY = cornerY * cos + cornerX * sin;
            minX = Math.min(minX, rotatedX);
            minY = Math.min(minY, rotatedY);
            maxX = Math.max(maxX, rotatedX);
            maxY = Math.max(maxY, rotatedY);
        }

        // Keep the rotated bounds inside the view; center them if they don't fit
        float minCenterX = -minX;
        float maxCenterX = viewWidth - maxX;
        // If the box is wider than the view, the range inverts and the marker is centred instead.
        // For a width of 500 at 90 degrees, the range is 285.75 to 214.25, which gives 250.
        float anchorX = maxCenterX < minCenterX
                ? (minCenterX + maxCenterX) / 2.0f
                : Math.max(minCenterX, Math.min(maxCenterX, centerX));
        float minCenterY = -minY;
        float maxCenterY = height - maxY;
        float anchorY = maxCenterY < minCenterY
                ? (minCenterY + maxCenterY) / 2.0f
                : Math.max(minCenterY, Math.min(maxCenterY, centerY));
        this.anchor = new SpringValue(anchorX, anchorY, onRightEdge);
    }

    public final void show(float f, float f2, boolean isLocked_in) {
        focusX = f;
        focusY = f2;
        locked = isLocked_in;
        hasTarget = true;
        computeAnchor();
        // Any pending hide and any earlier fade are cancelled first, so repeated taps restart the
        // full sequence.
        handler.removeCallbacks(hideRunnable);
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        animate().cancel();
        setVisibility(VISIBLE);
        // Alpha 0 and scale 1.5 are the values the fade starts from.
        setAlpha(0.0f);
        scale = 1.5f;
        ValueAnimator ofFloat = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.fadeAnimator = ofFloat;
        ofFloat.setDuration(300L);
        this.fadeAnimator.setInterpolator(new DecelerateInterpolator());
        this.fadeAnimator.addUpdateListener(new b_2(this, 3));
        this.fadeAnimator.start();
        handler.postDelayed(this.hideRunnable, 3_000L);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        SpringValue anchor = this.anchor;
        if (hasTarget && anchor != null) {
            float anchorX = anchor.x;
            float anchorY = anchor.y;
            canvas.save();
            canvas.rotate(rotationDegrees, anchorX, anchorY);
            float scale = this.scale;
            // The view is rotated and then scaled about the anchor, so the ring, lock icon and
            // slider all keep their layout relative to the anchor.
            canvas.scale(scale, scale, anchorX, anchorY);
            float density = this.density;
            float outerRadius = 56.0f * density / 2.0f;
            // The radius is pulled in by half the one-dp stroke, so the stroke stays inside the 56
            // dp diameter.
            float ringRadius = outerRadius - density / 2.0f;
            boolean locked = this.locked;
            Paint paint = this.strokePaint;
            if (locked) {
                // Leave a gap in the ring where the lock icon sits
                canvas.drawArc(new RectF(anchorX - ringRadius, anchorY - ringRadius, anchorX + ringRadius, ringRadius + anchorY),
                        -30.0f, 331.0f, false, paint);
                Drawable lockIcon = this.lockIcon;
                if (lockIcon != null) {
                    // The lock icon's left edge is 41 dp from the ring's left edge, which is 13 dp
                    // right of centre. Its top is 1 dp below the ring top, which places it over
                    // the gap the arc leaves.
                    int iconLeft = Math.round(this.density * 41.0f + (anchorX - outerRadius));
                    int iconTop = Math.round(anchorY - outerRadius + this.density);
                    int iconSize = Math.round(this.density * 12.0f);
                    lockIcon.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconSize + iconTop);
                    lockIcon.draw(canvas);
                }
            } else {
                canvas.drawCircle(anchorX, anchorY, ringRadius, paint);
            }
            // The slider sits 46 dp to the right of the anchor, or 46 dp to the left when
            // computeAnchor flipped it.
            float sliderOffset = anchor.nearRightEdge ? -46.0f : 46.0f;
            float sliderX = anchorX + this.density * sliderOffset;
            float sliderDensity = this.density;
            float halfSliderHeight = 63.5f * sliderDensity;
            float sliderTop = anchorY - halfSliderHeight;
            float sliderBottom = halfSliderHeight + anchorY;
            float iconSize = 12.0f * sliderDensity;
            float iconHalf = iconSize / 2.0f;
            // The icon travels over the 127 dp track minus its own size. At fraction 0 its centre
            // is 6 dp above the bottom, and at 1 it is 6 dp below the top.
            float iconCenterY = sliderBottom - iconHalf - (127.0f * sliderDensity - iconSize) * exposureFraction;
            float iconGap = sliderDensity * 2.0f;
            float upperEnd = iconCenterY - iconHalf - iconGap;
            // The track is split into two lines, with a 2 dp gap on each side of the icon. A
            // segment is skipped when the icon reaches its end of the track.
            if (upperEnd > sliderTop) {
                canvas.drawLine(sliderX, sliderTop, sliderX, upperEnd, paint);
            }
            float lowerStart = iconCenterY + iconHalf + iconGap;
            if (lowerStart < sliderBottom) {
                canvas.drawLine(sliderX, lowerStart, sliderX, sliderBottom, paint);
            }
            Drawable exposureIcon = this.exposureIcon;
            if (exposureIcon != null) {
                int half = Math.round(iconHalf);
                int iconX = Math.round(sliderX);
                int iconY = Math.round(iconCenterY);
                exposureIcon.setBounds(iconX - half, iconY - half, iconX + half, iconY + half);
                exposureIcon.draw(canvas);
            }
            canvas.restore();
        }
    }

    @Override
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // The anchor's clamp depends on the view size, so it must be recomputed when the size
        // changes.
        computeAnchor();
    }

    public void setExposureFraction(float fraction) {
        // Values are clamped to [0, 1], so the icon never leaves the track.
        this.exposureFraction = Math.max(0.0f, Math.min(1.0f, fraction));
        invalidate();
    }

    public void setOrientationState(int orientation) {
        // Negative input is normalized, for example -90 gives 270, before the anchor is recomputed
        // for the newly rotated bounds.
        this.rotationDegrees = ((orientation % 360) + 360) % 360;
        computeAnchor();
        invalidate();
    }
}
