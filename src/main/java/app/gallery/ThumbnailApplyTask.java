/*
 * Runs on the button's thread and loads the LUT source bytes into the gallery button;
 * SourceThumbnailListener starts the processing animation once the image appears.
 */
package app.gallery;

import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;

/**
 * Loads the source thumbnail into the gallery button while LUT processing runs.
 */
public final class ThumbnailApplyTask implements Runnable {

    public final GalleryPreviewController controller;
    public final int requestId;
    public final byte[] imageBytes;
    public final boolean useCrop;
    public final int tintColor;
    public final androidx.window.area.a_2 callback;

    public ThumbnailApplyTask(GalleryPreviewController controller, int requestId, byte[] imageBytes, boolean useCrop, int tintColor, androidx.window.area.a_2 callback) {
        this.controller = controller;
        this.requestId = requestId;
        this.imageBytes = imageBytes;
        this.useCrop = useCrop;
        this.tintColor = tintColor;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GalleryPreviewController controller = this.controller;
        ImageButton view = controller.button;
        int i = this.requestId;
        // A stale request returns without any completion call, unlike CameraThumbnailTask, since
        // no pending id or onDone is involved here.
        if (controller.isStale(i)) {
            return;
        }
        // useCrop decides whether the horizontal mirror is added to the options; the view reset
        // that follows shows the image at full alpha 255.
        Glide.with(view).load(this.imageBytes).apply(GalleryPreviewController.buildPreviewOptions(controller.context, this.useCrop)).listener(new SourceThumbnailListener(controller, i, this.tintColor, this.callback)).into(view);
        view.setClipToOutline(false);
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setForeground(null);
        view.invalidateOutline();
        view.setBackgroundResource(android.R.color.transparent);
        view.setImageAlpha(255);
    }
}
