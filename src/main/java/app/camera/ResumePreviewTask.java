/*
 * Resumes the camera preview from a posted task. Mode 0 chooses between waiting for or replacing a
 * pending close, reusing the configured session, or reopening the camera. Any other mode opens the
 * camera with the current lifecycle generation. When no device exists, mode 0 posts a mode-1 task
 * to the main thread, so the two modes chain.
 */
package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.hardware.camera2.CaptureRequest;
import android.view.TextureView;

import app.camera3.CameraActionRunnable;
import app.util.Logger;
import app.util.ThreadPools;

public final class ResumePreviewTask implements Runnable {
   public final int mode;
   public final CameraController owner;
   public final TextureView view;

   public ResumePreviewTask(CameraController owner, TextureView view, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.view = view;
   }

   @Override
   public final void run() {
      switch (mode) {
         case 0: {
             CameraController owner = this.owner;
             TextureView view = this.view;
             // Each mode-0 run clears the closing flag before looking at pending work.
             owner.closing = false;
             PendingClose request = (PendingClose) owner.activeReopen.get();
             if (request != null) {
                 // An unfinished request that was cancelled or timed out is replaced: the
                 // generation is incremented and the camera is reopened from the old value to the
                 // new one, e.g. 7 to 8. A request still in progress is only logged and awaited.
                 if (!request.finished && (request.cancelled || request.timedOut)) {
                     int requestId = owner.lifecycleGeneration.get();
                     int targetGeneration = owner.lifecycleGeneration.incrementAndGet();
                     StringBuilder builder = new StringBuilder();
                     builder.append("resumePreview: replace cancelled close-bound request, oldRequestId=");
                     Strings.appendIntPair(builder, request.requestId, ", closingGeneration=", requestId, ", targetGeneration=");
                     Strings.logAppendInt(builder, "CameraManagerHelper", targetGeneration);
                     owner.reopenCameraDevice(view, requestId, targetGeneration, "resume_pending_camera_close", 0L);
                 } else {
                     Logger.info("CameraManagerHelper", "resumePreview: await pending camera close, pendingReopen=" + CameraController.describeCloseRequest(request));
                 }
             } else {
                 // Setting lutApplied defers the still-output configuration until the resumed view
                 // presents a fresh frame.
                 if (owner.cvDeliveryStopped) {
                     owner.lutApplied = true;
                     Logger.info("CameraManagerHelper", "resumePreview: retain deferred still-output configuration until the resumed TextureView presents a fresh frame");
                 }
                 // When busy2 is set and a device exists, the surface-destroyed reopen branch
                 // runs. Otherwise busy2 is cleared and the resume continues.
                 if (!owner.busy2 || owner.cameraDevice == null) {
                     owner.busy2 = false;
                     // The running session is reused only when the device, session and request
                     // builder are present and the session is configured.
                     if (owner.cameraDevice != null && owner.captureSession2 != null && owner.requestBuilder != null && owner.sessionConfigured) {
                         boolean needsYuv = CameraPolicy.needsRetry(owner.realtimePreviewOutputEnabled, owner.analysisUnavailable, owner.zslSessionDisabled, owner.hasZslFrame(), owner.analysisDeliveryEnabled || owner.closing2);
                         boolean anyEnabled = CameraPolicy.isAnyEnabled(owner.creativeVisionOutput != null && !owner.hasZslFrame(), owner.previewFramePool != null, owner.analysisDeliveryEnabled);
                         int extraOutputs = !owner.rawCaptureEnabled && !owner.configured ? 0 : 1;
                         boolean cameraTracked = owner.isCameraTracked();
                         boolean desiredYuvOutput;
                         // A YUV output is wanted only if needsRetry holds and either no extra
                         // output exists or some output is enabled while the camera isn't tracked.
                         // For example, raw capture on with the camera tracked gives false.
                         if (needsYuv && (extraOutputs == 0 || anyEnabled && !cameraTracked)) {
                             desiredYuvOutput = true;
                         } else {
                             desiredYuvOutput = false;
                         }

                         // If the session's jpegReady flag doesn't match the desired output, this
                         // is logged and the code falls through to the reopen below instead of
                         // resuming.
                         if (owner.jpegReady != desiredYuvOutput) {
                             Logger.info("CameraManagerHelper", "resumeConfiguredPreview: rebuild stale YUV output, session=" + owner.jpegReady + ", desired=" + desiredYuvOutput);
                         } else {

                             // Before resuming, any precapture trigger is cancelled, auto-exposure
                             // is unlocked and POI metering is refreshed from the builder.
                             owner.cancelPrecaptureTrigger();
                             owner.requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
                             CameraConfig meters = owner.buildAeState(owner.requestBuilder);
                             if (meters != null) {
                                 owner.poiController.onFrameUpdate(meters);
                             }

                             // If the repeating-request update fails, the code falls through to
                             // the reopen steps below.
                             if (owner.updateRepeatingRequest("resumePreview")) {
                                 owner.focusLocked = false;
                                 if (owner.cvDeliveryStopped) {
                                     // If the deferral is not yet applied, the preview is
                                     // restarted to configure the still outputs, and the resume
                                     // stops here.
                                     if (!owner.lutApplied) {
                                         owner.cvDeliveryStopped = false;
                                         owner.finishToggleCamera("deferred_still_capture_outputs_resume");
                                         owner.restartPreviewForStillCaptureOutputs("deferred_still_capture_outputs");
                                         return;
                                     }
                                     Logger.info("CameraManagerHelper", "resumeConfiguredPreview: old preview restored; wait for a fresh TextureView frame before applying deferred still-output configuration");
                                 }

                                 owner.finishToggleCamera("preview_resumed");
                                 // If a zoom is applied for the current generation, the resume
                                 // ends early and skips the preview update, callback completion
                                 // and transform.
                                 if (owner.applyZoomIfCurrent(owner.lifecycleGeneration.get())) {
                                     return;
                                 }

                                 owner.postPreviewUpdate(true);
                                 owner.completePendingCallback("preview_resumed");
                                 owner.textureView = view;
                                 // The transform is recomputed from the view's current size after
                                 // the view is stored.
                                 owner.configureTransform(view.getWidth(), view.getHeight());
                                 CameraCaptureActivity activity = owner.activity2;
                                 if (activity != null) {
                                     Logger.error("CameraCaptureActivity", "CameraCallback: onCameraOpened.");
                                     activity.runOnUiThread(new CameraActionRunnable(activity, 4));
                                 }

                                 owner.recoverRealtimePreview(owner.hasZslFrame(), owner.yuvReader != null);
                                 return;
                             }
                         }
                     }

                     // Reached when the session could not be reused; nothing happens while an open
                     // is already in progress. With a device the preview is reopened; without one,
                     // a mode-1 task is posted to open it.
                     if (!owner.cameraOpening) {
                         if (owner.cameraDevice != null) {
                             owner.reopenPreviewAfterSessionFailure(view, "resume_unusable_session", false, false);
                         } else {
                             ThreadPools.postToMain(new ResumePreviewTask(owner, view, 1));
                         }
                     }
                 } else {
                     owner.reopenPreviewAfterSessionFailure(view, "resume_surface_destroyed", false, false);
                 }
             }
             return;
         }
         default: {
             CameraController controller = owner;
             controller.openCamera(view, controller.lifecycleGeneration.get());
             return;
         }
      }
   }



}
