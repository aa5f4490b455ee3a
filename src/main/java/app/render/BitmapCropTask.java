/*
 * Encodes a bitmap to PNG on whatever thread runs this Callable and reports the output together
 * with the milliseconds elapsed since startTime.
 */
package app.render;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.concurrent.Callable;

public final class BitmapCropTask implements Callable<DisplayProxyEncodeResult> {
    public final Bitmap bitmap;
    public final long startTime;

    public BitmapCropTask(OfflineRawRenderer encoder, Bitmap bitmap, long startTime) {
        this.bitmap = bitmap;
        this.startTime = startTime;
    }

    @Override // java.util.concurrent.Callable
    public final DisplayProxyEncodeResult call() {
        Bitmap bitmap = this.bitmap;
        long startTime = this.startTime;
        try {
            // startTime must come from SystemClock.elapsedRealtime: started at 1000 and finished
            // at 1250, the result carries 250.
            return new DisplayProxyEncodeResult(OfflineRawRenderer.encodePng(bitmap), SystemClock.elapsedRealtime() - startTime);
        } finally {
            // The bitmap is recycled even if encoding throws, so the submitter must not touch it
            // after handing it over.
            bitmap.recycle();
        }
    }
}
