package app.camera;

import android.hardware.camera2.CameraDevice;
import android.view.TextureView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State for one camera close and reopen. Fields are volatile so other threads see changes.
 * cameraDevice starts null, while pendingDevice is set here.
 */
public final class PendingClose {
    public final int facing;
    public final int width;
    public final int height;
    public final TextureView surface;
    public final String cameraName;
    public final long timeoutMs;
    public final boolean backFacing;
    public final AtomicBoolean opening = new AtomicBoolean(false);
    public volatile CameraDevice pendingDevice;
    public volatile CameraDevice cameraDevice;
    public volatile boolean closing;
    public volatile boolean previewing;
    public volatile boolean released;

    public PendingClose(int facing, int width, int height, TextureView surface, String cameraName, long timeoutMs, boolean backFacing, CameraDevice pendingDevice) {
        this.facing = facing;
        this.width = width;
        this.height = height;
        this.surface = surface;
        this.cameraName = cameraName;
        this.timeoutMs = timeoutMs;
        this.backFacing = backFacing;
        this.pendingDevice = pendingDevice;
    }
}
