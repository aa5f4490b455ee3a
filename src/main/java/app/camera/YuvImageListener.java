/*
 * Handles each preview YUV frame from an ImageReader. It takes the newest image and drops it if
 * the reader or the capture sequence is no longer the owner's current one. While
 * creativeVisionOutput is set it logs frame details once per new generation, then offers the frame
 * to scheduleRealtimePreviewCopy. The fields fixed at construction describe the session the
 * listener was created for and are passed through with each frame.
 */
package app.camera;

import android.media.Image;
import android.media.ImageReader;

import app.util.Logger;

/** Receives preview YUV frames and hands them to the owner's preview pipeline. */
public final class YuvImageListener implements ImageReader.OnImageAvailableListener {
    public final CameraController owner;
    public final int sessionToken;
    public final boolean retainYuv;
    public final long requestNanos;
    public final int sequence;

    public YuvImageListener(CameraController owner, int sessionToken, boolean retainYuv,
        long requestNanos, int sequence) {
        super();
        this.owner = owner;
        this.sessionToken = sessionToken;
        this.retainYuv = retainYuv;
        this.requestNanos = requestNanos;
        this.sequence = sequence;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        CameraController owner = this.owner;
        int sessionToken = this.sessionToken;
        boolean retainYuv = this.retainYuv;
        long requestNanos = this.requestNanos;
        int sequence = this.sequence;
        Image image = null;
        try {
            // acquireLatestImage returns the newest queued image and closes older ones, or returns
            // null when none is queued.
            Image image2 = reader.acquireLatestImage();
            if (image2 == null) {
                return;
            }
            // Closed below unless the preview pipeline takes over the frame.
            image = image2;
            // A frame from a replaced reader or an outdated sequence is closed by the finally
            // block without processing.
            if (reader != owner.yuvReader || !owner.isState(sequence)) {
                return;
            }
            if (owner.creativeVisionOutput != null) {
                long generation = owner.lastFrameTimeNs;
                // lastAwbTriggerNs remembers the generation already logged, so the log line
                // appears once per change of lastFrameTimeNs.
                if (owner.lastAwbTriggerNs != generation) {
                    owner.lastAwbTriggerNs = generation;
                    StringBuilder sb = new StringBuilder("realtimePreviewYuvInput: generation=");
                    sb.append(generation);
                    sb.append(", size=");
                    sb.append(image2.getWidth());
                    sb.append('x');
                    sb.append(image2.getHeight());
                    sb.append(", timestampNs=");
                    sb.append(image2.getTimestamp());
                    Logger.info("CameraManagerHelper", sb.toString());
                }
            }
            if (owner.scheduleRealtimePreviewCopy(image2, reader,
                    sessionToken, retainYuv, requestNanos, sequence)) {
                // A true result means the pipeline took the frame, so the reference is dropped to
                // keep finally from closing it.
                image = null;
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            Logger.log(5, "CameraManagerHelper", "onYuvImageAvailable: failed to retain YUV frame.", e);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }
}
