/*
 * Draws the shutter button: a ring with a soft outer glow and an outline, and a rounded square in
 * the centre filled with a diagonal gradient. A translucent overlay is added while the button is
 * pressed. Every size goes through dpToPx, which scales an 80 dp design to the shutter dimension
 * resource. setCountdownState animates animationFraction toward 1 or 0, and onDraw feeds it to
 * a_2.w for the square's half-size and corner radius.
 */
package ai.ellalin.lumaq.ui.camera;

import app.imaging.ImageUtils;

import ai.ellalin.lumaq.R;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2;

public class ShutterGlowView extends View {
    public static final int shadowColorOuter = ImageUtils.packColorArgb(89);
    public static final int shadowColorInner = ImageUtils.packColorArgb(128);
    public static final int innerColor = ImageUtils.packColorArgb(0x01);
    public static final int outlineColor = ImageUtils.packColorArgb(102);

    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public float animationFraction;
    public boolean countingDown;
    public boolean pressed;
    public float densityScale = 1f;

    @Nullable
    public ValueAnimator countdownAnimator;

    public ShutterGlowView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // This ratio is the dimension over 80 dp. For example, a 96 dp dimension gives 1.2, and
        // all design sizes grow by that factor.
        float f = getResources().getDimension(R.dimen.camera_core_shutter_visual_size)
                / (80f * getResources().getDisplayMetrics().density);

        this.densityScale = 1f;
        this.densityScale = f;

        setWillNotDraw(false);
        // A software layer is used so the shadow layers set in onDraw are rendered around the
        // circle and rounded rectangle.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(dpToPx(2f));
        outlinePaint.setColor(outlineColor);
        gradientPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(436207616);
    }

    public final float dpToPx(float value) {
        // For example, 2 dp at density 3 with densityScale 1.2 gives 7.2 px.
        return value * getResources().getDisplayMetrics().density * this.densityScale;
    }

    @Override
    public final void onDetachedFromWindow() {
        // The running animator is cancelled, so it stops updating this view once it is off screen.
        if (countdownAnimator != null) {
            countdownAnimator.cancel();
            countdownAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The radius is pulled in by half the 2 dp stroke, so the ring fits the 80 dp diameter.
        float radius = dpToPx(40f) - (dpToPx(2f) / 2f);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(dpToPx(2f));
        shadowPaint.setColor(innerColor);
        shadowPaint.setShadowLayer(dpToPx(20f), 0f, 0f, shadowColorOuter);
        canvas.drawCircle(centerX, centerY, radius, shadowPaint);
        // The shadow is cleared before the outline, so only the first ring casts the outer glow.
        shadowPaint.clearShadowLayer();
        canvas.drawCircle(centerX, centerY, radius, outlinePaint);
        // shadowPaint is reused as a fill with a larger glow, giving the centre square its own
        // shadow.
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(innerColor);
        shadowPaint.setShadowLayer(dpToPx(24f), 0f, 0f, shadowColorInner);
        float rectHalfSize = a_2.w(dpToPx(32f) / 2f, dpToPx(28f), animationFraction, dpToPx(28f));
        bounds.set(centerX - rectHalfSize, centerY - rectHalfSize, centerX + rectHalfSize, centerY + rectHalfSize);
        float radiusValue = a_2.w(dpToPx(8f), dpToPx(28f), animationFraction, dpToPx(28f));
        canvas.drawRoundRect(bounds, radiusValue, radiusValue, shadowPaint);
        // The shadow is cleared here, and the shader is cleared after use, so the next frame
        // starts from unchanged paints.
        shadowPaint.clearShadowLayer();
        // The gradient is rebuilt every frame, because the bounds change as animationFraction
        // animates.
        gradientPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, -31077, -1, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, radiusValue, radiusValue, gradientPaint);
        gradientPaint.setShader(null);
        if (pressed) {
            canvas.drawRoundRect(bounds, radiusValue, radiusValue, overlayPaint);
        }
    }

    public void setCountdownState(boolean isCountingDown) {
        // Repeated calls with the same state are ignored, so a running animation is not restarted.
        if (countingDown == isCountingDown) {
            return;
        }
        countingDown = isCountingDown;
        // The target is 1 while counting down and 0 otherwise.
        float f = isCountingDown ? 1f : 0f;
        if (countdownAnimator != null) {
            countdownAnimator.cancel();
        }
        // If the fraction is already at the target, there is nothing to animate and the view just
        // redraws.
        if (animationFraction == f) {
            invalidate();
            return;
        }
        // The animation starts from the current fraction rather than the end value, so a reversal
        // partway through continues smoothly.
        ValueAnimator ofFloat = ValueAnimator.ofFloat(animationFraction, f);
        this.countdownAnimator = ofFloat;
        ofFloat.setDuration(160L);
        this.countdownAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        this.countdownAnimator.addUpdateListener(new com.google.android.material.motion.b_2(this, 4));
        this.countdownAnimator.start();
    }

    public void setPressedState(boolean isPressed) {
        // Redraws only when the pressed state actually changes.
        if (pressed == isPressed) {
            return;
        }
        pressed = isPressed;
        invalidate();
    }
}
