/*
 * Touch pad that maps a point to a colour temperature on the horizontal axis and a tint on the
 * vertical axis, or to temperature alone in single-axis mode. onSizeChanged builds gradients sized
 * to the view. onDraw paints those gradients into an offscreen layer clipped to a rounded
 * rectangle and places the thumb from kelvin and tint. onTouchEvent turns touch positions back
 * into stepped values and pushes them straight into the owning capture activity, and the end of a
 * drag is reported to analytics.
 */
package ai.ellalin.lumaq.ui.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import app.util.Logger;

import app.camera4.ExposureInteractionListener;
import app.camera4.ColorTempValueListener;

import app.analytics.AnalyticsTracker;
import app.analytics.AnalyticsEvent;

import app.camera6.ActivityHolder;

/**
 * 二维色温/色调选择面板。
 *
 * X 轴 = 色温 K（1800~9800，每步100）
 * Y 轴 = 色调（-50~50，每步1）
 */
public class ColorTemperaturePadView extends View {

    public final Paint gradientPaint      = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    public final Paint overlayPaint       = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    public final Paint thumbFallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbBitmapPaint   = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint guidePaint         = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path   clipPath = new Path();
    public final RectF bounds    = new RectF();

    /**
     * Null when the drawable fails to decode; onDraw then draws a black circle with a white ring
     * instead.
     */
    public final Bitmap thumbBitmap;

    public LinearGradient kelvinGradient;
    public LinearGradient kelvinFallbackGradient;
    public LinearGradient tintGradient;
    public ColorTempValueListener valueChangeListener;
    public ExposureInteractionListener interactionEndListener;
    /**
     * Set by any down or move and cleared on up or cancel, so the end-of-drag event is sent only
     * after a real drag.
     */
    public boolean dragging;

    /**
     * Null disables snapping. Otherwise a touch within 50 K of this value lands exactly on it,
     * even when it is not a multiple of 100.
     */
    public Integer kelvinAnchor;

    /** 当前KV值（1800~9800） */
    public int kelvin = 5500;
    /** 当前色调值（-50~50） */
    public int tint = 0;
    /** 双轴模式下才显示色调；单轴模式下色调固定为 fixedTint。 */
    public boolean twoAxis = true;
    /**
     * In single-axis mode the thumb is still drawn at mid-height whatever this holds; it only
     * becomes the tint written on touch.
     */
    public int fixedTint = 0;

    public ColorTemperaturePadView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        thumbFallbackPaint.setColor(Color.BLACK);
        thumbFallbackPaint.setStyle(Paint.Style.FILL);
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.figma_color_temp_slider_thumb);
        if (thumbBitmap == null) {
            Logger.warn("ColorTemperaturePadView", "init: failed to decode Figma color-temperature slider thumb.");
        }
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        guidePaint.setColor(Color.argb(128, 0, 0, 0));
        guidePaint.setStrokeWidth(toPx(1f));
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setPathEffect(new DashPathEffect(new float[]{toPx(2f), toPx(2f)}, 0f));
    }

    /**
     * Converts dp to pixels without rounding, so sizes can be fractional.
     */
    public final float toPx(float dp) { return dp * getResources().getDisplayMetrics().density; }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 背景圆角裁剪
        float bgRadius = toPx(11.4286f);
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, bgRadius, bgRadius, Path.Direction.CW);
        // This save is paired with the final restoreToCount, so the rounded clip covers the
        // gradients, guides and thumb and is removed before the method returns.
        int canvasLayer = canvas.save();
        canvas.clipPath(clipPath);

        // 渐变背景画在独立图层中，供色调层 OVERLAY 混合
        float blurry = toPx(11.4286f);
        // The offscreen layer makes the OVERLAY tint blend only with the temperature gradient, not
        // with whatever lies behind the view.
        int layerCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);

        // 第一层：KV 色温渐变
        LinearGradient kelvinDrawGradient = twoAxis ? kelvinGradient : kelvinFallbackGradient;
        gradientPaint.setShader(kelvinDrawGradient);
        gradientPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), blurry, blurry, gradientPaint);

        // 第二层：色调渐变 OVERLAY
        gradientPaint.setShader(null);
        if (twoAxis) {
            overlayPaint.setShader(tintGradient);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), blurry, blurry, overlayPaint);
            overlayPaint.setShader(null);
        }

        // The guides and thumb are drawn after the layer is merged, so the overlay blend does not
        // affect them.
        canvas.restoreToCount(layerCount);

        // 中心参考线
        float midY = getHeight() / 2f;
        canvas.drawLine(0, midY, (float) getWidth(), midY, guidePaint);
        if (twoAxis) {
            float midX = getWidth() / 2f;
            canvas.drawLine(midX, 0, midX, getHeight(), guidePaint);
        }

        // The default 5500 K gives 3700 / 8000 = 0.4625 of the width. Tint +50 maps to the top, 0
        // to the middle and -50 to the bottom.
        float tx = (kelvin - 1800) / 8000f;
        float ty = twoAxis ? ((50 - tint) / 100f) : 0.5f;

        // 指示点
        float thumbR = toPx(8f);
        float cx = tx * getWidth();
        // Clamping by the 8 dp radius keeps the thumb fully inside the pad at both ends of the
        // range.
        cx = Math.max(thumbR, Math.min(getWidth() - thumbR, cx));
        float cy = ty * getHeight();
        cy = Math.max(thumbR, Math.min(getHeight() - thumbR, cy));

        // 滑块图片：外框 23.333dp
        float thumbSize = toPx(23.333334f);
        float thumbLeft = cx - thumbSize / 2f;
        // The bitmap box is centred horizontally but not vertically on cy: it starts 8.333 dp
        // above cy and extends about 15 dp below.
        float thumbTop  = cy - toPx(8.333333f);
        RectF thumbRect = new RectF(thumbLeft, thumbTop, cx + thumbSize / 2f, thumbTop + thumbSize);
        if (thumbBitmap != null) {
            canvas.drawBitmap(thumbBitmap, null, thumbRect, thumbBitmapPaint);
        } else {
            // The fallback ring reuses gradientPaint and resets it to fill afterwards, because the
            // next onDraw fills the gradient with it again.
            thumbFallbackPaint.setColor(Color.BLACK);
            thumbFallbackPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, thumbR, thumbFallbackPaint);
            gradientPaint.setShader(null);
            gradientPaint.setStyle(Paint.Style.STROKE);
            gradientPaint.setStrokeWidth(toPx(0.8f));
            gradientPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, thumbR, gradientPaint);
            gradientPaint.setStyle(Paint.Style.FILL);
        }

        canvas.restoreToCount(canvasLayer);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // KV 渐变：冷蓝 → 黄（双轴），冷蓝 → 暖橙（单轴）
        int coldBlue   = Color.rgb(14, 14, 230);
        int midWhite   = Color.rgb(240, 240, 81);
        int warmOrange = Color.rgb(255, 159, 56);

        // Both temperature gradients run left to right along the middle; the single-axis one ends
        // in orange instead of yellow.
        kelvinGradient = new LinearGradient(0, h/2f, w, h/2f,
                new int[]{coldBlue, midWhite}, null, Shader.TileMode.CLAMP);
        kelvinFallbackGradient = new LinearGradient(0, h/2f, w, h/2f,
                new int[]{coldBlue, warmOrange}, null, Shader.TileMode.CLAMP);

        // 色调渐变：红 → 蓝青
        int magentaRed = Color.rgb(220, 51, 38);
        int tealBlue   = Color.rgb(111, 236, 238);
        // Runs top to bottom, so the first colour sits at the top, where touches map to tint +50.
        tintGradient = new LinearGradient(w/2f, 0, w/2f, h,
                new int[]{magentaRed, tealBlue}, null, Shader.TileMode.CLAMP);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            dragging = true;
            // 触摸到新位置，更新KV和G值
            float x = event.getX();
            float y = event.getY();
            // Dividing by at least 1 avoids a divide by zero before layout, and the clamp makes
            // drags past an edge stick at the limit.
            float ratioX = Math.max(0f, Math.min(1f, (x / Math.max(1f, getWidth()))));
            float ratioY = twoAxis ? Math.max(0f, Math.min(1f, (y / Math.max(1f, getHeight())))) : 0.5f;
            // For ratioX 0.4631, rawK is 5505 and the 100 K step gives 5500. With an anchor of
            // 5550, the same rawK is within 50 and snaps to 5550.
            int rawK = Math.round(ratioX * 8000f + 1800f);
            int steppedK = Math.round(rawK / 100f) * 100;
            kelvin = kelvinAnchor != null && Math.abs(rawK - kelvinAnchor) <= 50 ? kelvinAnchor : steppedK;
            // Touching a quarter of the way down gives tint 25; single-axis mode always writes
            // fixedTint.
            tint = twoAxis ? Math.round(50 - ratioY * 100f) : fixedTint;
            invalidate();

            // 通知回调
            if (valueChangeListener != null) {
                // Any listener set here must be an ActivityHolder, because the cast reaches the
                // owner activity directly and the listener's own methods are never called. Every
                // down and move event clears the preset to 0 and reapplies white balance through
                // that activity.
                CameraCaptureActivity activity = ((ActivityHolder) valueChangeListener).owner.activity;
                activity.recordSettingChange("white_balance_changed");
                activity.markManualAdjustment(true);
                activity.whiteBalancePreset = 0;
                activity.refreshWhiteBalanceControls();
                activity.applyWhiteBalance(kelvin, tint, true);
            }
            return true;
        }

        // An up or cancel without a preceding drag falls through to the default handling.
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            // The interaction-end listener only gates the analytics event; it is not itself
            // called.
            if (interactionEndListener != null) {
                AnalyticsTracker.track(AnalyticsEvent.COLOR_SLIDER_DRAG_END,
                        AnalyticsTracker.params("color_temperature", kelvin, "color_tint", tint));
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnInteractionEndListener(@Nullable ExposureInteractionListener l) {
        interactionEndListener = l;
    }

    public void setKelvinReturnAnchor(int value) {
        // Out-of-range anchors are clamped, so 12000 becomes 9800 and 1000 becomes 1800.
        kelvinAnchor = Math.max(1800, Math.min(9800, value));
    }

    public void setOnValueChangeListener(ColorTempValueListener l) {
        this.valueChangeListener = l;
    }

}
