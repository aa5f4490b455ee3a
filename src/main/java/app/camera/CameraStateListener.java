/*
 * Forwards each CameraDevice state callback onto the named camera.lifecycle.release executor
 * instead of working on the callback thread. Every posted task is tagged with the lifecycle
 * generation fixed when this listener was made. The controller keeps its own current generation,
 * so work from a listener of an earlier open can be told apart from the current one. onClosed also
 * logs the callback's generation next to the controller's current generation, the pending reopen
 * and the controller state before handing off.
 */
package app.camera;

import android.hardware.camera2.CameraDevice;

import androidx.constraintlayout.motion.widget.CacheEntry;

import app.util.Logger;
import app.util.ThreadPools;

/**
 * Routes CameraDevice state callbacks through the lifecycle lambda queue.
 */
public final class CameraStateListener extends android.hardware.camera2.CameraDevice.StateCallback {
    public final CameraController session;
    /**
     * Captured once; every task this listener posts carries this value.
     */
    public final int generation;

    public CameraStateListener(CameraController session, int generation) {
        this.session = session;
        this.generation = generation;
    }

    @Override
    public void onOpened(CameraDevice device) {
        int generation = this.generation;
        ThreadPools.executeNamed("camera.lifecycle.release", new CameraStateTask(this, device, generation, 1));
    }

    @Override
    public void onDisconnected(CameraDevice device) {
        int generation = this.generation;
        ThreadPools.executeNamed("camera.lifecycle.release", new CameraStateTask(this, device, generation, 0));
    }

    @Override
    public void onError(CameraDevice device, int error) {
        int generation = this.generation;
        ThreadPools.executeNamed("camera.lifecycle.release", new CameraCallbackTask(generation, this, device, error, 1));
    }

    @Override
    public void onClosed(CameraDevice device) {
        CameraController session = this.session;
        int generation = this.generation;
        PendingClose pending = (PendingClose) session.activeReopen.get();
        Logger.info("CameraManagerHelper",
                "stateCallback.onClosed: callbackCameraId=" + device.getId()
                        + ", callbackLifecycleGeneration=" + generation
                        + ", currentLifecycleGeneration=" + session.lifecycleGeneration.get()
                        + ", pendingReopen=" + CameraController.describeCloseRequest(pending)
                        + ", " + session.describeState());
        Runnable runnable = new CacheEntry(this, device, 17);
        ThreadPools.executeNamed("camera.lifecycle.release", runnable);
    }
}
