/*
 * Refreshes the gallery button in two passes that share one request id from loadSequence. Mode 0
 * runs on the thread started by updateGalleryIcon: it scans the preview store for the newest
 * usable record. It then posts either a DispatchTask carrying the resolved file or a mode-1
 * updater back to the button's thread. Mode 1, posted there by mode 0, shows the default album
 * icon, but only if the request is still current and no thumbnail work holds the button.
 */
package app.gallery;

import ai.ellalin.lumaq.R;

import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

import app.camera.DispatchTask;
import app.filter.PolaroidImageSelection;
import app.filter.PolaroidRecord;
import app.imaging.ImageUtils;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the newest local preview image and updates the gallery icon (mode 0),
 * or falls back to the default album icon (other modes).
 */
public final class GalleryIconUpdater implements Runnable {

    public final int mode;
    public final GalleryPreviewController controller;
    public final int requestId;

    public GalleryIconUpdater(GalleryPreviewController controller, int requestId, int mode) {
        this.mode = mode;
        this.controller = controller;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        int i = this.mode;
        GalleryPreviewController controller = this.controller;
        int requestId = this.requestId;
        switch (i) {
            case 0 -> {
                PolaroidImageSelection resolution = null;
                View view = controller.button;
                ArrayList records = controller.previewStore.listAccountRecords();
                int size = records.size();
                PolaroidRecord record = null;
                // Picks the record with the largest creation time. Records from source 1 count
                // only when their modified image path names an existing file, while other records
                // are taken without a file check. With equal times the first one seen is kept,
                // since the comparison is strict.
                for (int i2 = 0; i2 < size; i2++) {
                    Object obj = records.get(i2);
                    PolaroidRecord record2 = (PolaroidRecord) obj;
                    if (record2 != null) {
                        if (record2.getSource() == 1) {
                            String str = record2.getModifiedImagePath();
                            File asFile;
                            if (str == null || str.isEmpty() || !(asFile = new File(str)).exists()) {
                                asFile = null;
                            }
                            if (asFile == null) {
                                continue;
                            }
                        }
                        if (record == null || record2.getCreatedAtMillis() > record.getCreatedAtMillis()) {
                            record = record2;
                        }
                    }
                }
                if (record != null) {
                    PolaroidImageSelection resolution2 = record.resolveFile();
                    // The chosen record is not retried: if its resolved file is missing, the
                    // fallback icon is used even when an older record has a file.
                    if (resolution2.file.isFile()) {
                        resolution = resolution2;
                    }
                }
                if (resolution == null) {
                    Logger.info("GalleryPreviewHelper", "updateGalleryIcon: no local rendered image found.");
                    // View work is posted back to the button's thread rather than done here on the
                    // worker thread.
                    view.post(new GalleryIconUpdater(controller, requestId, 1));
                    return;
                }
                File file = resolution.file;
                Logger.info("GalleryPreviewHelper", "updateGalleryIcon: preview=" + file.getAbsolutePath());
                view.post(new DispatchTask(controller, requestId, file, resolution));
            }
            default -> {
                ImageButton view2 = controller.button;
                // The album icon is applied only while the controller is active, this request is
                // the latest from loadSequence, no camera thumbnail is pending and no processing
                // transition is running; otherwise the button is left as it is.
                if (controller.active && requestId == controller.loadSequence.get() && controller.pendingRequestId < 0 && !controller.isTransitioning) {
                    view2.setImageResource(R.drawable.ios_icons_album);
                    int panelColor = GalleryStyle.PANEL_COLOR;
                    view2.setClipToOutline(false);
                    view2.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                    view2.setForeground(null);
                    view2.invalidateOutline();
                    view2.animate().cancel();
                    view2.setScaleX(1.0f);
                    view2.setScaleY(1.0f);
                    view2.setBackgroundResource(android.R.color.transparent);
                    view2.setImageAlpha(128);
                }

            }
        }
    }
}
