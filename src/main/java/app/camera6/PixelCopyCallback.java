/*
 * Receives the PixelCopy result for a preview snapshot and hands it to AspectRatioTransition. The
 * callback owns the captured bitmap until it stores it as the transition's snapshot. Each path
 * that does not store the bitmap recycles it.
 */
package app.camera6;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.PixelCopy;

import app.camera3.CameraActionRunnable2;
import app.util.Logger;

/** PixelCopy completion callback that starts the animation only after snapshot success. */
public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {

    public final AspectRatioTransition owner;
    public final int token;
    public final Bitmap bitmap;
    public final Rect bounds;
    public final int source;
    public final CameraActionRunnable2 onFinished;

    public PixelCopyCallback(AspectRatioTransition owner, int token, Bitmap bitmap, Rect bounds, int source, CameraActionRunnable2 onFinished) {
        this.owner = owner;
        this.token = token;
        this.bitmap = bitmap;
        this.bounds = bounds;
        this.source = source;
        this.onFinished = onFinished;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        AspectRatioTransition aspectRatioTransition = this.owner;
        int capturedToken = this.token;
        Bitmap capturedBitmap = this.bitmap;
        // A changed token means finish or reset ran after the copy was requested. The bitmap is
        // released and onFinished is not run.
        if (aspectRatioTransition.token != capturedToken) {
            if (capturedBitmap != null && !capturedBitmap.isRecycled()) {
                capturedBitmap.recycle();
            }
            return;
        }
        CameraActionRunnable2 done = this.onFinished;
        // Any copyResult other than PixelCopy.SUCCESS (0) is a failure. onFinished still runs, and
        // runOnDone fires any pending completion, because no overlay or animation will follow.
        if (copyResult != 0) {
            Logger.warn("AspectRatioTransition", "onPreviewSnapshotCaptured: PixelCopy failed, result=" + copyResult);
            if (capturedBitmap != null && !capturedBitmap.isRecycled()) {
                capturedBitmap.recycle();
            }
            done.run();
            aspectRatioTransition.runOnDone();
            return;
        }
        Bitmap oldBitmap = aspectRatioTransition.snapshot;
        aspectRatioTransition.snapshot = capturedBitmap;
        PreviewView overlay = aspectRatioTransition.preview;
        overlay.frame = capturedBitmap;
        overlay.dstRect.set(this.bounds);
        overlay.invalidate();
        // The previous snapshot is recycled only after the overlay points at the new one, and only
        // if it is a different, still-live bitmap.
        if (oldBitmap != null && oldBitmap != capturedBitmap && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
        aspectRatioTransition.begin(capturedToken, this.source, done);
    }
}
