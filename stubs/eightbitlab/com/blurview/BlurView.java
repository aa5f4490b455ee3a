// Stand-in for the BlurView library's BlurView: a container that shows the blurred content of a
// BlurTarget behind its children. Nothing is blurred here: it lays out and draws its children over
// its overlay color, and the blur settings have no effect.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private int overlayColor;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(BlurTarget target) {
        return this;
    }

    public BlurView setupWith(BlurTarget target, float scaleFactor, boolean applyNoise) {
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable frameClearDrawable) {
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        return this;
    }

    public BlurView setBlurAutoUpdate(boolean enabled) {
        return this;
    }

    public BlurView setOverlayColor(int overlayColor) {
        if (this.overlayColor != overlayColor) {
            this.overlayColor = overlayColor;
            invalidate();
        }
        return this;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);
        super.dispatchDraw(canvas);
    }
}
