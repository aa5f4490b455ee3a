/*
 * Horizontal slider that selects an integer exposure index between minIndex and maxIndex and draws
 * a pill-shaped thumb on a rounded track. Drawing, touch handling and
 * getThumbCenterOffsetFromCenter share one mapping, in which the thumb's left edge travels over
 * the width minus the thumb width, so the thumb lands under the finger. Touches push the new index
 * into the owning capture activity and schedule a delayed action; releasing the drag can cancel
 * that action and reports the final value.
 */
package ai.ellalin.lumaq.ui.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.camera3.CameraActionRunnable;

import app.camera4.ExposureIndexListener;
import app.camera4.ExposureInteractionListener;

import app.analytics.AnalyticsTracker;
import app.analytics.AnalyticsEvent;

import app.camera6.ActivityHolder;

public class ExposureCompensationSliderView extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF trackRect = new RectF();
    public ExposureIndexListener indexChangeListener;
    public ExposureInteractionListener interactionEndListener;

    public boolean dragging;

    public int minIndex = 0;
    public int maxIndex = 0;
    public int currentIndex = 0;
    /**
     * Exposure value per index step, used only to compute the value reported when a drag ends.
     */
    public float exposureStep = 1f;

    public ExposureCompensationSliderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.rgb(166, 166, 166));
        thumbPaint.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    public final int toPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public float getThumbCenterOffsetFromCenter() {
        int thumbWidth = toPx(27);
        // Worked example at density 2 and width 300 px: the thumb is 54 px and the rail 246 px.
        // With range -2..2 and index 0, the ratio is 0.5, the centre is 27 + 123 = 150 and the
        // offset is 0; index 2 gives a centre of 273 and an offset of 123.
        float rail = Math.max(1f, Math.max(1f, getWidth() - 0f) - thumbWidth);
        // An empty or inverted range, including the initial 0..0, uses 0.5 so the thumb sits in
        // the middle instead of dividing by zero.
        float ratio = maxIndex - minIndex <= 0 ? 0.5f : (float) (currentIndex - minIndex) / (float) (maxIndex - minIndex);
        float thumbCenterX = 0f + thumbWidth / 2f + rail * ratio;
        return thumbCenterX - getWidth() / 2f;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int trackHeight = toPx(12);
        int thumbHeight = toPx(18);
        int thumbWidth = toPx(27);
        float left = 0f;
        float right = getWidth();
        float rail = Math.max(1f, Math.max(1f, right - left) - thumbWidth);

        float y = getHeight() / 2f;

        float halfTrackHeight = trackHeight / 2f;
        trackRect.set(left, y - halfTrackHeight, right, y + halfTrackHeight);
        canvas.drawRoundRect(trackRect, toPx(6), toPx(6), trackPaint);

        // 滑块位置：与 onTouchEvent 中的点击换算完全一致，确保“点哪到哪”
        float ratio = maxIndex - minIndex <= 0 ? 0.5f : (float) (currentIndex - minIndex) / (float) (maxIndex - minIndex);
        float thumbLeft = left + rail * ratio;
        float thumbTop = y - thumbHeight / 2f;
        float thumbRight = thumbLeft + thumbWidth;
        float thumbBottom = y + thumbHeight / 2f;
        // trackRect is reused for the thumb once the track has been drawn.
        trackRect.set(thumbLeft, thumbTop, thumbRight, thumbBottom);
        canvas.drawRoundRect(trackRect, thumbHeight / 2f, thumbHeight / 2f, thumbPaint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && dragging) {
                dragging = false;
                if (interactionEndListener != null) {
                    // The reported value is index times step; for example, index 3 with step 0.5
                    // gives 1.5.
                    float calculatedValue = (float) currentIndex * exposureStep;
                    CameraCaptureActivity activity = ((ActivityHolder) interactionEndListener).owner.activity;
                    // With an end listener set, release cancels and clears the runnable scheduled
                    // during the drag. That runnable therefore runs only if 500 ms passed after
                    // the last move before the finger lifted.
                    CameraActionRunnable pending = activity.pendingExposureRunnable;
                    if (pending != null) {
                        activity.mainHandler.removeCallbacks(pending);
                        activity.pendingExposureRunnable = null;
                    }
                    AnalyticsTracker.track(AnalyticsEvent.EXPOSURE_SLIDER_DRAG_END,
                            AnalyticsTracker.params("exposure_value", calculatedValue));
                    return true;
                }
                // Without an end listener the release is still consumed, and any pending runnable
                // is left to run.
                return true;
            }
            return super.onTouchEvent(event);
        } else {
            dragging = true;
            // 根据触摸位置更新曝光档位
            float rawX = event.getX();
            int thumbWidth = toPx(27);
            // Inverse of the drawing mapping: in the 300 px example, x = 150 gives (150 - 27) /
            // 246 = 0.5, so range -2..2 yields index 0. Touches within half a thumb of either end
            // clamp to that end.
            float ratio = Math.max(0f, Math.min(1f, (rawX - 0f - thumbWidth / 2f) / Math.max(1f, getWidth() - thumbWidth)));
            int newIndex = minIndex + Math.round(ratio * (float) Math.max(0, maxIndex - minIndex));
            // The second clamp keeps an empty or inverted range at minIndex.
            newIndex = Math.max(minIndex, Math.min(maxIndex, newIndex));
            currentIndex = newIndex;
            invalidate();

            // 通知回调
            if (indexChangeListener != null) {
                CameraCaptureActivity activity = ((ActivityHolder) indexChangeListener).owner.activity;
                // While exposure is locked, the thumb still moves and redraws, but the activity
                // receives nothing.
                if (!activity.exposureLocked) {
                    // Compared with the activity's index before the new one is applied, so only a
                    // move to a different index records a setting change.
                    if (newIndex != activity.exposureIndex) {
                        activity.recordSettingChange("exposure_changed");
                    }
                    activity.markManualAdjustment(false);
                    activity.autoExposure = false;
                    activity.refreshExposureControls();
                    activity.applyExposureIndex(newIndex);
                    Handler handler = activity.mainHandler;
                    CameraActionRunnable pending = activity.pendingExposureRunnable;
                    if (pending != null) {
                        handler.removeCallbacks(pending);
                    }
                    // Debounce: each move cancels the previous runnable and posts a fresh one 500
                    // ms out, storing it in the activity so a release can cancel it.
                    handler.postDelayed(activity.pendingExposureRunnable = new CameraActionRunnable(activity, 5), 500L);
                }
            }
            return true;
        }
    }

    public void setCurrentIndex(int index) {
        // Clamps the index without notifying any listener, so a programmatic update is not passed
        // to the activity by this view.
        currentIndex = Math.max(minIndex, Math.min(maxIndex, index));
        invalidate();
    }

    public void setOnIndexChangeListener(@Nullable ExposureIndexListener l) {
        indexChangeListener = l;
    }

    public void setOnInteractionEndListener(@Nullable ExposureInteractionListener l) {
        interactionEndListener = l;
    }

}
