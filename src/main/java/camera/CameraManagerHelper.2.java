package camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import buffer.ImageBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import app.util.Logger;

public final class CameraManagerHelper {

   private static final String TAG = "CameraManagerHelper";

   private static final long ZSL_WINDOW_NS = 200_000_000L;

   public final Object stateLock;

   public final LinkedHashMap metadataCache;

   public ImageBuffer cameraLog;

   public final PreviewCaptureCallback repeatingCallback;

   public CameraCaptureSession captureSession2;

   public CameraDevice cameraDevice;

   public Handler backgroundHandler2;

   public Size yuvSize;

   public final LinkedHashSet closedCameraIds;

   public volatile boolean sessionConfigured;

   public volatile int captureGeneration;

   public volatile int sessionGeneration;

   public final AtomicLong frameCounter;

   public volatile boolean closing;

   public volatile boolean zslSessionDisabled;

   public final AlignmentStatus awbCalibration;

   public final AtomicBoolean analysisPending;

   public volatile CameraRequest cameraListener;

   public Surface previewSurface;

   public TextureView textureView;

   public CaptureConfig activeRequest;

   public volatile boolean awbLocked;

   public volatile boolean awaitingReset;

   public volatile int aeMode2;

   public volatile boolean focusLocked2;

   public volatile String awbSource2;

   public volatile long lastCaptureTimestamp;

   public volatile boolean flashFired;

   public volatile boolean afTriggered;

   public long frameStartNs;

   public final Object captureLock2;

   public boolean captureStarted;

   public ImageSource imageSource;

   public ImageReader jpegReader;

   public ImageReader yuvReader;

   public ImageReader rawReader;

   public volatile int manualTint;

   public volatile boolean ready;

   public volatile boolean busy2;

   private static final int TINT_MAX = 50;

   private static final int TINT_MIN = -50;

   public final void handleCaptureResult(CaptureResult result, int generation, boolean notify) {
      // On Honor devices only results of the current, configured session are applied.
      if (isHonorDevice(Build.MANUFACTURER) || isHonorDevice(Build.BRAND)) {
         // Both checks and the update run under captureLock2. A result from another session
         // generation, or from a session not yet configured, is dropped instead of applied.
         synchronized (this.captureLock2) {
            if (generation != this.sessionGeneration) {
               return;
            }
            if (!this.sessionConfigured) {
               return;
            }
            this.updateAutoWhiteBalanceSnapshot(result, notify);
         }
      } else this.updateAutoWhiteBalanceSnapshot(result, notify);
   }

   public final void applyCaptureResults(LinkedHashMap targetMetadata) {
      // ZSL counts as active only when capture has started, a YUV reader exists and ZSL is not
      // disabled. Otherwise the candidate fields report zero and no reference.
      boolean zslActive = this.captureStarted && this.yuvReader != null && !this.zslSessionDisabled;
      targetMetadata.put("zsl_enabled", Boolean.toString(zslActive));
      targetMetadata.put("zsl_reader_available", Boolean.toString(this.yuvReader != null));
      targetMetadata.put("zsl_session_disabled", Boolean.toString(this.zslSessionDisabled));
      targetMetadata.put("zsl_preview_analysis_enabled", Boolean.toString(false));
      targetMetadata.put("zsl_size", sizeToString(this.yuvSize));
      targetMetadata.put("zsl_window_ns", Long.toString(ZSL_WINDOW_NS));
      if (!zslActive) {
         targetMetadata.put("zsl_candidate_count", "0");
         targetMetadata.put("zsl_reference_selected", "false");
         targetMetadata.put("zsl_reference_reason", "preview_analysis_disabled");
      } else {
         ArrayList candidates;
         // Preview analysis is off, so no candidates are ever collected.
         synchronized (cameraLog) {
            candidates = new ArrayList<>(0);
         }
         synchronized (cameraLog) {
         }
         targetMetadata.put("zsl_buffer_size", Integer.toString(0));
         // Capacity comes from the slot array, while the reported size stays 0.
         targetMetadata.put("zsl_buffer_capacity", Integer.toString(cameraLog.slots.length));
         if (!candidates.isEmpty()) {
            candidates.get(candidates.size() - 1).getClass();
            throw new ClassCastException();
         }
         targetMetadata.put("zsl_candidate_count", "0");
         targetMetadata.put("zsl_reference_selected", "false");
         targetMetadata.put("zsl_reference_reason", "empty_buffer");
      }
   }

   /**
    * Throws IllegalStateException when the device or JPEG reader is missing, or when RAW is
    * requested without a RAW reader. metadata is written to as well as read, so it must be
    * mutable.
    */
   public final CaptureRequest.Builder buildStillCaptureRequest(boolean includeJpeg, boolean includeRaw, boolean flashEnabled, Map metadata) throws CameraAccessException {
      CameraDevice device = this.cameraDevice;
      if (device == null || this.jpegReader == null) {
         throw new IllegalStateException("Camera still capture resources are not ready");
      } else if (includeRaw && this.rawReader == null) {
         throw new IllegalStateException("RAW reader is not ready");
      } else {
         boolean honorNonZeroEvPreviewCompatibility = Boolean.parseBoolean((String)metadata.get("honor_nonzero_ev_preview_compatibility"));
         // Honor compatibility uses the preview template (1) and adds the preview surface below,
         // so the request keeps preview 3A; otherwise the still-capture template (2) is used.
         CaptureRequest.Builder builder = this.cameraDevice.createCaptureRequest(honorNonZeroEvPreviewCompatibility ? 1 : 2);
         if (includeJpeg) {
            builder.addTarget(this.jpegReader.getSurface());
         }
         if (honorNonZeroEvPreviewCompatibility && this.previewSurface != null) {
            builder.addTarget(this.previewSurface);
         }
         if (includeRaw && this.rawReader != null) {
            builder.addTarget(this.rawReader.getSurface());
         }
         builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
         applyHuaweiPreviewZoom(builder, false, true);
         if (flashEnabled) {
            // Explicit AE and flash modes are used only when both are present and non-negative. A
            // missing or unparseable value defaults to -1 and falls back to applyFlashSettings.
            int requestedAeMode = parseIntMetadata(-1, metadata, "capture_request_ae_mode");
            int requestedFlashMode = parseIntMetadata(-1, metadata, "capture_request_flash_mode");
            if (requestedAeMode >= 0 && requestedFlashMode >= 0) {
               builder.set(CaptureRequest.CONTROL_AE_MODE, requestedAeMode);
               builder.set(CaptureRequest.FLASH_MODE, requestedFlashMode);
            } else {
               applyFlashSettings(builder, true, includeRaw);
            }
         } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
         }
         boolean samsungManualExposureRequested = Boolean.parseBoolean((String)metadata.get("samsung_raw_flash_manual_exposure"));
         Integer requestAeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
         // AE mode 3 is ON_ALWAYS_FLASH. It is read after the flash settings so it reflects
         // whichever branch set the mode.
         boolean jpegAeMetered = requestAeMode != null && requestAeMode == 3;
         boolean manualAeRequested = jpegAeMetered || (flashEnabled && samsungManualExposureRequested);
         applyExposureCompensation(builder);
         captureWithRecovery(builder, false);
         int jpegOrientation = parseIntMetadata(getJpegOrientation(), metadata, "jpeg_orientation");
         builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
         applyStillCaptureProfile(builder, includeRaw, includeJpeg, false, metadata);
         applyStillCaptureSettings(builder, includeRaw, honorNonZeroEvPreviewCompatibility, false, metadata);
         // JPEG-only gets flash-off AE. RAW switches to manual exposure with single flash only
         // when both exposure time and sensitivity parse as positive; otherwise the request is
         // left as built.
         if (flashEnabled && samsungManualExposureRequested) {
            if (!includeRaw) {
               applyFlashOffAe(builder);
               builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
            } else if (Boolean.parseBoolean((String)metadata.get("samsung_raw_flash_manual_exposure"))) {
               String exposureValue = (String)metadata.get("samsung_raw_flash_exposure_ns");
               long exposureTime = -1L;
               if (exposureValue != null) {
                  try {
                     exposureTime = Long.parseLong(exposureValue);
                  } catch (NumberFormatException e) {
                     // An invalid value is logged and exposureTime stays -1, so the manual
                     // exposure branch is skipped.
                     Logger.log(5, TAG,
                           "metadataLongOrDefault: invalid samsung_raw_flash_exposure_ns=".concat(exposureValue), e);
                  }
               }
               int sensitivity = parseIntMetadata(-1, metadata, "samsung_raw_flash_sensitivity");
               if (exposureTime > 0L && sensitivity > 0) {
                  builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                  builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
                  builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                  builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
                  builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
               }
            }
         }
         // This is evaluated after every AE and flash change above, so it sees the final request.
         boolean activeFlash = includeRaw && needsFlashCapture(builder);
         // AE stays unlocked for JPEG-only, Honor compatibility or manual AE. The recorded reason
         // checks Honor first, then manual AE, then JPEG-only.
         if (!includeRaw || honorNonZeroEvPreviewCompatibility || manualAeRequested) {
            builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
            metadata.put("ae_lock_requested", "false");
            String lockReason = honorNonZeroEvPreviewCompatibility ? "honor_nonzero_ev_keep_preview_3a"
                  : manualAeRequested ? "ae_owned_flash_keep_ae_unlocked" : "jpeg_only_processed_photo";
            metadata.put("ae_lock_reason", lockReason);
            metadata.put("awb_lock_applied", "false");
            metadata.put("awb_lock_reason", "jpeg_only_device_auto_awb");
         } else {
            CaptureRequest.Key locKey = CaptureRequest.CONTROL_AE_LOCK;
            // RAW without hardware flash locks AE. With flash, AE stays unlocked so it can meter
            // the flash.
            boolean lockAeForRaw = !activeFlash;
            builder.set(locKey, lockAeForRaw);
            metadata.put("ae_lock_requested", Boolean.toString(lockAeForRaw));
            metadata.put("ae_lock_reason", activeFlash ? "rear_hardware_flash_keep_ae_unlocked" : "raw_single");
            applyAwbLock(builder, metadata);
         }
         return builder;
      }
   }

   public final boolean hasZslFrame() {
      // This is true whenever a preview output is configured; it is read under stateLock.
      synchronized (stateLock) {
         CaptureConfig request = getPreviewOutput();
         return request != null;
      }
   }

   /**
    * A reported value wins and is clamped to -50..50. Otherwise gains give a tint; for example red
    * 2.0, greens 1.0, blue 1.5 gives (1.75 - 1.0) / 2.75 = 0.27, which becomes 27. With neither,
    * the manual tint is returned.
    */
   public final int computeWhiteBalanceCompensation(Integer colorCorrectionAberrationMode, RggbChannelVector gains) {
      if (colorCorrectionAberrationMode != null) {
         return clampInt(colorCorrectionAberrationMode.intValue(), -50, 50);
      } else if (gains != null) {
         // The 0.0001 floors keep both divisions finite when the gains are zero.
         float green = Math.max(0.0001f, (sanitizePositiveFloat(gains.getGreenEven()) + sanitizePositiveFloat(gains.getGreenOdd())) * 0.5f);
         float color = (sanitizePositiveFloat(gains.getRed()) + sanitizePositiveFloat(gains.getBlue())) * 0.5f;
         float warmDominance = (color - green) / Math.max(0.0001f, color + green);
         return clampInt(Math.round(warmDominance * 100.0f), TINT_MIN, TINT_MAX);
      } else {
         return this.manualTint;
      }
   }
}
