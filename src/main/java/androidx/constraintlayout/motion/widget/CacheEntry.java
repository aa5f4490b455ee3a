package androidx.constraintlayout.motion.widget;

import android.hardware.camera2.CameraDevice;

import app.camera.CameraController;
import app.camera.CameraStateListener;
import app.camera.PendingClose;

/**
 * The camera's onClosed work, run on the lifecycle executor (kind 17): a reopen that waited for
 * this device to close is completed, and the controller forgets the closed device.
 */
public final class CacheEntry implements Runnable {
    public final CameraStateListener listener;
    public final CameraDevice device;
    public final int kind;

    public CacheEntry(CameraStateListener listener, CameraDevice device, int kind) {
        this.listener = listener;
        this.device = device;
        this.kind = kind;
    }

    @Override
    public void run() {
        CameraController controller = listener.session;
        PendingClose request = (PendingClose) controller.activeReopen.get();
        // Only a reopen still waiting for a close of this device (or of any device, when it
        // expected none in particular) is completed here.
        if (request != null && request.closeRequired && !request.closeConfirmed
                && (request.expectedCamera == null || request.expectedCamera == device)) {
            request.closedCamera = device;
            controller.completeDeviceReopen(request, "device_closed");
        }
        if (controller.cameraDevice == device) {
            controller.cameraDevice = null;
        }
    }
}
