/*
 * Completes a camera thumbnail request once Glide reports on the load that CameraThumbnailTask
 * started on the gallery button. Both outcomes clear the processing visuals with hideThumbnail and
 * then call onThumbnailDone. That call clears the pending id if it still matches and posts the
 * caller's onDone. Only a failure also asks for a fresh gallery icon, so the button falls back to
 * the newest saved image. The request id, start time and bytes are the values the task captured,
 * kept here for completion and timing logs.
 */
package app.gallery;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import app.camera.Strings;
import app.util.Logger;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Finishes a camera thumbnail request once Glide has loaded or failed.
 */
public final class CameraThumbnailListener implements RequestListener {

    public final GalleryPreviewController controller;
    public final int requestId;
    public final Runnable onDone;
    public final long startTimeMs;
    public final byte[] imageBytes;

    public CameraThumbnailListener(int requestId, long startTimeMs, GalleryPreviewController controller, Runnable onDone, byte[] imageBytes) {
        this.controller = controller;
        this.requestId = requestId;
        this.onDone = onDone;
        this.startTimeMs = startTimeMs;
        this.imageBytes = imageBytes;
    }

    @Override // com.bumptech.glide.request.RequestListener
    public final boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
        Logger.log(5, "GalleryPreviewHelper", "showCameraThumbnail: final thumbnail load failed.", glideException);
        GalleryPreviewController controller = this.controller;
        controller.hideThumbnail();
        controller.onThumbnailDone(this.requestId, this.onDone, true);
        // Returning false lets Glide go on to notify the target itself, so the button still gets
        // Glide's own failure handling.
        return false;
    }

    @Override // com.bumptech.glide.request.RequestListener
    public final boolean onResourceReady(Object resource, Object model, Target target, DataSource source, boolean isFirstResource) {
        Drawable drawable = (Drawable) resource;
        long jElapsedRealtime = SystemClock.elapsedRealtime() - this.startTimeMs;
        StringBuilder sbBuildLongString = Strings.buildLongString(jElapsedRealtime, "showCameraThumbnail: final visible, elapsedMs=", ", bytes=");
        Strings.logAppendInt(sbBuildLongString, "GalleryPreviewHelper", this.imageBytes.length);

        GalleryPreviewController controller = this.controller;
        controller.hideThumbnail();
        controller.onThumbnailDone(this.requestId, this.onDone, false);
        return false;
    }
}
