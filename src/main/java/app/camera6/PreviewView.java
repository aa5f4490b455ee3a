/*
 * Owners set frame, dstRect and cornerRadius directly and then call invalidate; onDraw reads them
 * on every pass.
 */
package app.camera6;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import app.camera.Quad;

/**
 * Draws a snapshot bitmap center-cropped into a rounded rectangle.
 */
public final class PreviewView extends View {

    public static final int NO_STATE = 0;

    /**
     * Flags 7 combine ANTI_ALIAS, FILTER_BITMAP and DITHER, so the scaled snapshot is filtered
     * when drawn.
     */
    public final Paint paint = new Paint(7);
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();
    public final Path clipPath = new Path();
    public Bitmap frame;
    public float cornerRadius;

    public PreviewView(CameraCaptureActivity context) {
        super(context);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = this.frame;
        if (bitmap == null || bitmap.isRecycled() || this.dstRect.isEmpty()) {
            return;
        }
        int sourceWidth = Math.max(1, bitmap.getWidth());
        int sourceHeight = Math.max(1, bitmap.getHeight());
        int targetWidth = Math.max(1, Math.round(this.dstRect.width()));
        int targetHeight = Math.max(1, Math.round(this.dstRect.height()));
        // Aspect ratios are compared by cross-multiplying in long, with no float division.
        // Math.max(1, ...) keeps zero sizes from causing a divide by zero or an empty crop.
        long sourceArea = (long) Math.max(1, sourceWidth) * Math.max(1, targetHeight);
        long targetArea = (long) Math.max(1, sourceHeight) * Math.max(1, targetWidth);
        Quad source;
        // Here the bitmap is wider than the target, so full height is kept and equal amounts are
        // trimmed from left and right. For example, 1000x500 into 400x400 gives 400000 > 200000,
        // cropWidth round(400*500/400) = 500, startX 250 and source (250, 0, 750, 500).
        if (sourceArea > targetArea) {
            int cropWidth = Math.max(1, Math.min(sourceWidth, Math.round((float) (Math.max(1, targetWidth) * sourceHeight) / Math.max(1, targetHeight))));
            int startX = (sourceWidth - cropWidth) / 2;
            source = new Quad(startX, 0, startX + cropWidth, sourceHeight);
        } else if (sourceArea < targetArea) {
            int cropHeight = Math.max(1, Math.min(sourceHeight, Math.round((float) (Math.max(1, targetHeight) * sourceWidth) / Math.max(1, targetWidth))));
            int startY = (sourceHeight - cropHeight) / 2;
            source = new Quad(0, startY, sourceWidth, startY + cropHeight);
        } else {
            source = new Quad(0, 0, sourceWidth, sourceHeight);
        }
        this.srcRect.set(source.first, source.second, source.third, source.fourth);
        // The rounded clip sits between save and restoreToCount so it does not affect drawing
        // after this onDraw.
        int saved = canvas.save();
        this.clipPath.reset();
        float radius = this.cornerRadius;
        this.clipPath.addRoundRect(this.dstRect, radius, radius, Path.Direction.CW);
        canvas.clipPath(this.clipPath);
        canvas.drawBitmap(bitmap, this.srcRect, this.dstRect, this.paint);
        canvas.restoreToCount(saved);
    }

}
