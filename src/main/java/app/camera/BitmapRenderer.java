/*
 * Processes one preview image. The image is copied into the LUT lease and then into the creative
 * lease, and each commit is announced to the capture activity. When mirrored is set, the image
 * also becomes a bitmap for analysis delivery. Each stage absorbs only its own argument and state
 * failures, so a failed LUT copy still lets the creative copy run. The finally block does all
 * cleanup: it recycles an undelivered bitmap, closes the leases and the image, and clears the
 * controller's previewCopyInFlight flag.
 */
package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import app.util.Logger;

import android.graphics.Bitmap;
import android.media.Image;

/**
 * Handles one preview image. It feeds the LUT and creative leases, and can build an analysis
 * bitmap. It always releases the image and the leases, then clears the copy in-flight flag.
 */
public final class BitmapRenderer implements Runnable {
    public final CameraController camera;
    public final Image image;
    public final long timestampNs;
    public final int rotation;
    public final int dataSpace;
    public final long generation;
    public final boolean mirrored;
    public final boolean flipped;

    public final YuvWriteLease lutProcessor;
    public final YuvWriteLease creativeProcessor;
    public final long lutTimestamp;
    public final long creativeTimestamp;

    /**
     * Arguments are not in field order: lutProcessor comes before image, creativeProcessor and
     * creativeTimestamp follow generation, and lutTimestamp is last. Either lease may be null,
     * which skips its stage.
     */
    public BitmapRenderer(CameraController camera, YuvWriteLease lutProcessor, Image image, long timestampNs, int rotation, int dataSpace, long generation, YuvWriteLease creativeProcessor, long creativeTimestamp, boolean mirrored, boolean flipped, long lutTimestamp) {
        this.camera = camera;
        this.lutProcessor = lutProcessor;
        this.image = image;
        this.timestampNs = timestampNs;
        this.rotation = rotation;
        this.dataSpace = dataSpace;
        this.generation = generation;
        this.creativeProcessor = creativeProcessor;
        this.creativeTimestamp = creativeTimestamp;
        this.mirrored = mirrored;
        this.flipped = flipped;
        this.lutTimestamp = lutTimestamp;
    }

    @Override
    public final void run() {
        Bitmap frameBitmap = null;
        try {
            if (this.lutProcessor != null) {
                try {
                    this.lutProcessor.writeImage(this.image);
                    if (this.lutProcessor.commitFrame(this.rotation, this.dataSpace, this.timestampNs) && this.camera.activity2 != null) {
                        // lastPublishedYuvGeneration limits the log line to once per generation,
                        // but the activity is still notified on every committed frame.
                        if (this.camera.lastPublishedYuvGeneration != this.generation) {
                            this.camera.lastPublishedYuvGeneration = this.generation;
                            Logger.info("CameraManagerHelper", "realtimePreviewYuvPublished: generation=" + this.generation + ", timestampNs=" + this.timestampNs + ", rotation=" + this.rotation + ", mirrored=false, dataSpace=" + this.dataSpace);
                        }
                        this.camera.activity2.onRealtimePreviewYuvPublished(this.generation);
                    }
                } catch (IllegalArgumentException | IllegalStateException copyFailure) {
                    // Any other exception type skips the remaining stages and goes straight to
                    // cleanup.
                    Logger.log(5, "CameraManagerHelper", "scheduleRealtimePreviewCopy: LUT copy failed.", copyFailure);
                }
            }
            if (this.creativeProcessor != null) {
                try {
                    this.creativeProcessor.writeImage(this.image);
                    if (this.creativeProcessor.commitFrame(this.rotation, this.dataSpace, this.timestampNs)) {
                        // Reading activity2 once into a local keeps the null check and the call on
                        // the same reference.
                        CameraCaptureActivity activity = this.camera.activity2;
                        if (activity != null) {
                            // The creative callback receives creativeTimestamp, not the
                            // timestampNs passed to commitFrame.
                            activity.onCreativePreviewFrame(this.creativeTimestamp);
                        }
                    }
                } catch (IllegalArgumentException | IllegalStateException copyFailure) {
                    Logger.log(5, "CameraManagerHelper", "scheduleRealtimePreviewCopy: creative copy failed.", copyFailure);
                }
            }
            if (this.mirrored) {
                // The bitmap is built whenever mirrored is set, even if delivery is then skipped;
                // in that case finally recycles it.
                frameBitmap = CameraPolicy.yuvToBitmap(this.image);
                CameraCaptureActivity activity = this.camera.activity2;
                if (this.camera.analysisDeliveryEnabled && activity != null) {
                    activity.onAnalysisFrame(new AnalysisFrame(frameBitmap, this.timestampNs, this.rotation, this.flipped, this.lutTimestamp));
                    // The activity now owns the bitmap, so it must not be recycled here.
                    frameBitmap = null;
                }
            }
        } finally {
            // A bitmap that is already recycled is left alone.
            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                frameBitmap.recycle();
            }
            // Leases and the image are released before the in-flight flag is cleared. This means no
            // new frame starts while they are still held.
            if (this.lutProcessor != null) {
                this.lutProcessor.close();
            }
            if (this.creativeProcessor != null) {
                this.creativeProcessor.close();
            }
            this.image.close();
            this.camera.previewCopyInFlight.set(false);
        }
    }
}
