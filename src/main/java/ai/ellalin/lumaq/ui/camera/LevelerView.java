/*
 * Draws a level indicator: two side ticks that turn with the device orientation, and a centre line
 * that turns with the tilt angle. setAngle and setOrientationState feed in the angle and
 * orientation, and onDraw draws from them. Both parts turn the settings primary-action colour when
 * the tilt is within alignedThreshold degrees of the orientation. The indicator is hidden when the
 * tilt is more than hideThreshold degrees away from the orientation, or when setVisible(false) was
 * called.
 */
package ai.ellalin.lumaq.ui.camera;

import ai.ellalin.lumaq.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.prefs.SharedPrefsCache;

import app.util.Logger;

public class LevelerView extends View {

    public final Paint sidePaint;   // fixed white marks at left and right of center
    public final Paint anglePaint;  // rotatable white line through center
    public final float sideTickLength;
    public int viewWidth;

    public boolean visible = true;
    public boolean aligned = false;

    public float angle = 0f;
    public float markLength;
    public int orientation = 0;

    /**
     * The three thresholds are read once, at construction, with the given defaults, so later
     * preference changes only reach newly created views.
     */
    public final float angleThreshold = SharedPrefsCache.getFloat("leveler_angle_threshold", 0.2f);
    public final float alignedThreshold = SharedPrefsCache.getFloat("leveler_green_level", 1f);
    public final float hideThreshold = SharedPrefsCache.getFloat("leveler_hide_level", 30f);

    public LevelerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;

        sidePaint = new Paint();
        sidePaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        sidePaint.setStrokeWidth(density * 1);
        sidePaint.setStyle(Paint.Style.STROKE);

        anglePaint = new Paint();
        anglePaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        anglePaint.setStrokeWidth(density * 1);
        anglePaint.setStyle(Paint.Style.STROKE);

        // 26dp in pixels
        sideTickLength = 26 * density;
    }

    /**
     * Gives the shortest angular distance between the tilt and the orientation, in [0, 180]. For
     * example, angle 350 with orientation 0 gives 350, which folds to 10.
     */
    private float getDiff() {
        float diff = Math.abs(angle - orientation);
        return diff > 180 ? 360 - diff : diff;
    }

    public final void updateColor() {
        int color;
        // updateColor sets both paints to the same colour, so the ticks and the line always change
        // colour together.
        if (getDiff() <= alignedThreshold) {
            color = ContextCompat.getColor(getContext(), R.color.settings_primary_action);
        } else {
            color = ContextCompat.getColor(getContext(), android.R.color.white);
        }
        anglePaint.setColor(color);
        sidePaint.setColor(color);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing is skipped entirely in the hidden cases, so the marks vanish rather than fade.
        if (!visible || getDiff() > hideThreshold) return;

        viewWidth = getWidth();
        int viewHeight = getHeight();
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;

        // Use the dimension that lies along the horizontal axis after rotating by the orientation
        int shortSide = (orientation == 90 || orientation == 270) ? viewHeight : viewWidth;
        // For example, with width 1080 and density 3 at orientation 0, this gives 360 - 72 = 288
        // px, so halfLength is 144.
        markLength = (shortSide / 3f) - 24 * getResources().getDisplayMetrics().density;

        float halfLength = markLength / 2f;
        float tickLength = sideTickLength;
        float gap = getResources().getDisplayMetrics().density * 18;

        // 1. Draw fixed side marks (rotate with phone orientation, not tilt)
        canvas.save();
        // With centre 540, half 144 and gap 54, the left tick runs from x 264 to 342 and the right
        // tick from 738 to 816.
        canvas.rotate(orientation, centerX, centerY);
        float leftX = centerX - halfLength - gap;
        canvas.drawLine(leftX - tickLength, centerY, leftX, centerY, sidePaint);
        float rightX = centerX + halfLength + gap;
        canvas.drawLine(rightX, centerY, rightX + tickLength, centerY, sidePaint);

        // 2. Draw rotatable angle line (on top), relative to the orientation rotation
        canvas.save();
        // The canvas is already turned by orientation, so turning again by angle - orientation
        // leaves the line at exactly angle.
        canvas.rotate(angle - orientation, centerX, centerY);
        canvas.drawLine(centerX - halfLength, centerY, centerX + halfLength, centerY, anglePaint);
        // The two restores undo the two saves in reverse order.
        canvas.restore();
        canvas.restore();
    }

    /**
     * Normalizes the angle first, for example -10 gives 350, so it compares consistently with
     * orientation and the stored angle.
     */
    public void setAngle(float newAngle) {
        // Normalize to [0, 360)
        newAngle = ((newAngle % 360) + 360) % 360;

        // Detect when leveler enters the aligned (green) state — fire once on transition
        boolean alignChanged = false;
        // The aligned flag only changes while the indicator is visible. A hidden indicator keeps
        // its last flag, and the haptic tick only fires on a false-to-true change.
        if (visible) {
            float diff = Math.abs(newAngle - orientation);
            if (diff > 180) diff = 360 - diff;
            boolean nowAligned = diff <= alignedThreshold;
            if (nowAligned && !aligned) {
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                Logger.info("LevelerView", "Leveler entered aligned range, diff="+diff);
            }
            alignChanged = nowAligned != aligned;
            aligned = nowAligned;
        }

        // Smaller changes than angleThreshold skip the recolour and redraw unless the aligned
        // state changes, so sensor jitter doesn't invalidate every frame.
        if (alignChanged || Math.abs(newAngle - angle) > angleThreshold) {
            // The angle must be stored before updateColor, because getDiff reads the field and not
            // newAngle.
            angle = newAngle;

            updateColor();

            invalidate();
        }
    }

    /**
     * Recolours right away because the colour depends on the orientation, but the aligned flag
     * waits for the next setAngle.
     */
    public void setOrientationState(int detectedOrientation) {
        this.orientation = detectedOrientation;

        updateColor();

        invalidate();
    }

    public void setVisible(boolean isVisible) {
        visible = isVisible;
        invalidate();
    }
}
