/*
 * Overlay view that draws two vertical and two horizontal half-transparent white lines at the
 * thirds of its width and height, unless its own visible flag is off.
 */
package ai.ellalin.lumaq.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class GridLinesView extends View {
    public final Paint linePaint = new Paint();
    /**
     * Separate from the View's own visibility: clearing this flag leaves the view laid out and
     * only skips drawing the lines.
     */
    public boolean visible = true;

    public GridLinesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.argb(128, 255, 255, 255)); // 半透明白
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density * 0.5f));// 线宽至少 1px
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!visible) {
            return;
        }
        // For a 1080 px wide view, the vertical lines fall at x = 360 and 720; every line spans
        // the full width or height.
        int w = getWidth(), h = getHeight();
        // 3×3 网格线
        canvas.drawLine(w / 3f,       0, w / 3f,       h, linePaint);
        canvas.drawLine(w * 2 / 3f,   0, w * 2 / 3f,   h, linePaint);
        canvas.drawLine(0, h / 3f,       w, h / 3f,       linePaint);
        canvas.drawLine(0, h * 2 / 3f,   w, h * 2 / 3f,   linePaint);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        invalidate();
    }
}
