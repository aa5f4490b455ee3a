/*
 * Shared record of one close-and-reopen request, identified by requestId. It is tagged with the
 * generation being closed and the generation the reopen targets. The final fields fix the request
 * when it is created, while the volatile flags start false and record whether the close was
 * confirmed, timed out, cancelled or finished.
 */
package app.camera;

import android.hardware.camera2.CameraDevice;
import android.view.TextureView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State for one camera close and reopen. Fields are volatile so other threads see changes.
 * closedCamera starts null, while expectedCamera is set here.
 */
public final class PendingClose {
    public final int requestId;
    public final int closingGeneration;
    public final int targetGeneration;
    public final TextureView textureView;
    public final String reason;
    public final long openAtUptimeMs;
    public final boolean closeRequired;
    /**
     * Because the flag is atomic, a compareAndSet from false to true succeeds for only one caller.
     */
    public final AtomicBoolean openScheduled = new AtomicBoolean(false);
    public volatile CameraDevice expectedCamera;
    public volatile CameraDevice closedCamera;
    public volatile boolean closeConfirmed;
    public volatile boolean timedOut;
    public volatile boolean cancelled;
    public volatile boolean finished;

    public PendingClose(int requestId, int closingGeneration, int targetGeneration, TextureView textureView, String reason, long openAtUptimeMs, boolean closeRequired, CameraDevice expectedCamera) {
        this.requestId = requestId;
        this.closingGeneration = closingGeneration;
        this.targetGeneration = targetGeneration;
        this.textureView = textureView;
        this.reason = reason;
        this.openAtUptimeMs = openAtUptimeMs;
        this.closeRequired = closeRequired;
        this.expectedCamera = expectedCamera;
    }
}
