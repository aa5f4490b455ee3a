/*
 * Handles camera device state callbacks for one open generation: mode 0 handles a disconnect and
 * any other mode handles an open. Each path first checks the generation with isState. On a
 * mismatch the device goes to bindClosingDevice and is closed at once. Otherwise session fields
 * are updated and the teardown or the preview start is driven through owner.session.
 */
package app.camera;

import android.hardware.camera2.CameraDevice;

import diagnostics.TraceSpan;
import app.util.Logger;

public final class CameraStateTask implements Runnable {
   public final int mode;
   public final CameraStateListener owner;
   public final CameraDevice device;
   public final int generation;

   public CameraStateTask(CameraStateListener owner, CameraDevice device, int generation, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.device = device;
      this.generation = generation;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
             CameraStateListener owner = this.owner;
          CameraDevice device = this.device;
          int generation = this.generation;
          Logger.info("CameraManagerHelper", "stateCallback.onDisconnected: callbackCameraId=" + device.getId() + ", callbackLifecycleGeneration=" + generation + ", currentLifecycleGeneration=" + owner.session.lifecycleGeneration.get() + ", " + owner.session.describeState());
          // On a generation mismatch the device is never stored in the session; it is recorded as
          // closing and closed right here.
          if (!owner.session.isState(generation)) {
             owner.session.cameraOpening = false;
             owner.session.settings.releasePendingCallback(generation, "stale_callback");
             CameraController.bindClosingDevice(owner.session, device, generation, "stale_onDisconnected");
             device.close();
          } else {
             owner.session.cameraOpening = false;
             owner.session.settings.releasePendingCallback(generation, "device_disconnected");
             owner.session.settings.releaseRecoveryCallback(generation, "recovery_failed");
             // For a current disconnect, the pending and recovery callbacks are released first
             // with their own reasons. The device is then stored before closeCameraTerminal and
             // finishToggleCamera run.
             owner.session.cameraDevice = device;
             owner.session.closeCameraTerminal();
             owner.session.finishToggleCamera("device_disconnected");
          }
          break;
         }
         default: {
             CameraStateListener owner = this.owner;
             CameraDevice device = this.device;
             int generation = this.generation;
             Logger.info("CameraManagerHelper", "stateCallback.onOpened: callbackCameraId=" + device.getId() + ", callbackLifecycleGeneration=" + generation + ", currentLifecycleGeneration=" + owner.session.lifecycleGeneration.get() + ", " + owner.session.describeState());
             if (!owner.session.isState(generation)) {
                 owner.session.cameraOpening = false;
                 owner.session.settings.releasePendingCallback(generation, "stale_callback");
                 CameraController.bindClosingDevice(owner.session, device, generation, "stale_onOpened");
                 device.close();
             } else if (owner.session.closing) {
                 owner.session.cameraOpening = false;
                 owner.session.settings.releasePendingCallback(generation, "stale_callback");
                 owner.session.cameraDevice = device;
                 owner.session.closeCameraTerminal();
                 owner.session.closing = true;
             } else {

                 owner.session.cameraOpening = false;
                // On a normal open, the capture generation is cleared, the device is stored, a
                // matching probe succeeds, afMode is set to 1 and the preview session starts for
                // this generation.
                owner.session.clearCaptureGeneration(generation);
                owner.session.cameraDevice = device;
                CaptureState callbacks = owner.session.settings;
                // Hand the pending probe over only if it was registered for this open generation.
                synchronized (callbacks) {
                    int pendingGeneration = callbacks.pendingToken;
                    TraceSpan probe = null;
                    // A probe registered for another generation stays in place; taking one resets
                    // pendingToken to -1. For example, open generation 5 with pendingToken 4
                    // leaves the probe untouched.
                    if (pendingGeneration == generation) {
                        probe = callbacks.pendingCallback;
                        callbacks.pendingCallback = null;
                        callbacks.pendingToken = -1;
                    }
                    if (probe != null) {
                        // succeed runs while the callbacks lock is still held.
                        probe.succeed();
                    }
                }
                owner.session.afMode = 1;
                owner.session.startPreviewSession(generation, true, false);

             }
         }
      }
   }
}
