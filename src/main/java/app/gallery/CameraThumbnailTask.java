/*
 * Runs on the button's thread after showCameraThumbnail posts it, loading the final camera bytes
 * into the gallery button through Glide and handing completion to CameraThumbnailListener.
 */
package app.gallery;

import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;

/**
 * Loads the final camera thumbnail into the gallery button.
 */
public final class CameraThumbnailTask implements Runnable {

    public final GalleryPreviewController controller;
    public final int requestId;
    public final Runnable onDone;
    public final byte[] imageBytes;
    public final long startTimeMs;

    public CameraThumbnailTask(int requestId, long startTimeMs, GalleryPreviewController controller, Runnable onDone, byte[] imageBytes) {
        this.controller = controller;
        this.requestId = requestId;
        this.onDone = onDone;
        this.imageBytes = imageBytes;
        this.startTimeMs = startTimeMs;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GalleryPreviewController controller = this.controller;
        ImageButton view = controller.button;
        int i = this.requestId;
        // A newer display request or an inactive controller makes this one stale; it is still
        // finished, without an icon refresh, so the pending id is cleared and onDone runs.
        if (controller.isStale(i)) {
            controller.onThumbnailDone(i, this.onDone, false);
            return;
        }
        // Passing false leaves out the mirror transform; the reset below shows the image at full
        // alpha 255, unlike the half-alpha default album icon.
        Glide.with(view).load(this.imageBytes).apply(GalleryPreviewController.buildPreviewOptions(controller.context, false)).listener(new CameraThumbnailListener(i, this.startTimeMs, controller, this.onDone, this.imageBytes)).into(view);
        view.setClipToOutline(false);
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setForeground(null);
        view.invalidateOutline();
        view.setBackgroundResource(android.R.color.transparent);
        view.setImageAlpha(255);
    }
}
