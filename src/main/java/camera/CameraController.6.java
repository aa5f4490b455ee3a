package camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import device.CameraDeviceInfo;
import diagnostics.TraceKey;
import diagnostics.TraceSpan;
import diagnostics.Tracer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import app.util.Logger;

/**
 * Camera2 capture state for one controller, held in public mutable fields. The volatile fields are
 * read and written from more than one thread without a common lock.
 */
public final class CameraController {

    public static final TraceKey PREFLASH_TRACE_KEY;
    public static final CaptureRequest.Key PREFLASH_REQUEST_KEY;
    public volatile long lastFrameTimestamp;
    public Size previewSize;
    public CameraCharacteristics cameraCharacteristics;
    public Range exposureRange;
    public SessionState sessionState;
    public CameraDevice cameraDevice;
    public int rotation;
    public Handler backgroundHandler;
    public String cameraId;
    public Handler stillCaptureHandler;
    public Surface previewSurface;
    public Handler backgroundHandler2;
    public ImageReader jpegImageReader;
    public ImageReader rawImageReader;
    public volatile TraceSpan preflashTrace;
    public String activeCameraId;
    public volatile PendingCapture pendingCapture;
    public volatile long lastCaptureTimeMs;
    public volatile boolean previewRunning;
    public volatile boolean cameraReady;
    public volatile boolean capturing;
    public volatile int captureSequence;
    public int frameCount;
    public final FrameStats frameStats;
    public boolean frontFacing;
    public volatile boolean torchEnabled;
    public final CameraDeviceInfo zoomState;
    public String flashMode2;
    public boolean aeLocked;
    public boolean manualMode;
    public volatile int afMode;
    public volatile int captureCounter;
    public volatile int deviceRetryCount;
    public volatile boolean flashFired;
    public int aeCompensationIndex;
    public volatile boolean exposureLocked;
    public volatile boolean snapshotActive;
    public volatile String snapshotCameraId;
    public final ValueRegistry calibrationsByCamera;
    public final ValueRegistry calibrationsByKey;
    public volatile boolean captureInProgress;
    public volatile String lensCalibrationKey;
    public volatile String calibrationSourceId;
    public volatile String activePhysicalIdOverride;
    public volatile boolean oppoLensPending;
    public volatile String flashStrategy;
    public volatile boolean hdrEnabled;
    public volatile boolean whiteBalanceLocked;
    public volatile boolean nightMode;
    public volatile int errorCount;
    public final CaptureSettings captureSettings;
    public volatile String lastPhysicalId;
    public final ExposureTracker exposureTracker;
    public final LockTracker afTracker;
    public volatile int pendingFrames;
    public final Object stateLock;
    public volatile int sessionGeneration;
    public int burstSize;
    public boolean rawEnabled;
    public final AtomicBoolean captureStarted;
    public volatile Set availablePhysicalIds;
    public volatile Set activePhysicalIds;
    public volatile boolean multiCameraDisabled;
    public final CameraCaptureActivity activity;

    /**
     * Returns true while a lens calibration is pending for the current camera; any other outcome
     * clears the pending state and returns false.
     */
    public final boolean prepareOppoLensCalibration(String triggerReason) {
        boolean snapshotAvailable = currentLensSnapshot() != null;

        boolean demandNow = false;
        if (!whiteBalanceLocked) {
            boolean autoWbUsable = canUseAutoWhiteBalance();
            // Demand needs the device check to pass, no exposure lock, and no lens snapshot yet. A
            // front camera also needs auto white balance to be usable.
            demandNow = DeviceQuirks.isOppoFindX9Ultra()
                        && (!frontFacing || autoWbUsable) && !exposureLocked && !snapshotAvailable;
        }

        final String targetCamera = cameraId;
        if (!demandNow || targetCamera == null) {
            // The reason is prefixed so the clear can be told apart from clears made by other
            // paths.
            clearOppoLensCalibration("not_applicable_".concat(triggerReason));
            return false;
        }

        // Only a newly set flag or a switch of camera counts as a change, so repeated calls for
        // the same camera do not log again.
        final boolean changed = !oppoLensPending || !targetCamera.equals(flashStrategy);

        oppoLensPending = true;
        // Here flashStrategy holds the id of the camera the calibration targets.
        flashStrategy = targetCamera;
        if (changed) {
            Logger.info("CameraManagerHelper", "prepareOppoFindX9UltraLensCalibration: reason=" + triggerReason
                    + ", camera=" + targetCamera + ", zoom=" + zoomState.zoomRatio
                    + ", snapshotAvailable=" + snapshotAvailable);
        }
        return true;
    }

    public final boolean isCalibrationReady() {
        boolean isFront = frontFacing;
        boolean lensLocked = multiCameraDisabled;
        boolean cameraOk = cameraReady;
        boolean physical = cameraCharacteristics != null
                && hasPhysicalCameras(cameraCharacteristics);
        boolean hasExposure = exposureRange != null;
        // All five conditions are required; a front camera with multiCameraDisabled set is never
        // ready.
        return isFront && !lensLocked && cameraOk
                && physical && hasExposure;
    }

    public final void releaseCaptureLock() {
        boolean aeWasLocked;
        // The lock state is sampled under the tracker's monitor before reset, so the listener
        // fires only if a lock was actually held.
        synchronized (afTracker) {
            aeWasLocked = afTracker.locked;
        }
        afTracker.reset();
        if (aeWasLocked && activity != null) {
            activity.onCaptureLockReleased();
        }
    }

    public final boolean isSnapshotForActiveCamera() {
        return snapshotActive && snapshotCameraId != null && snapshotCameraId.equals(cameraId);
    }

    public final boolean prepareXiaomi15ManualLensCalibration(String reason, boolean forceRefresh) {
        final boolean shouldLock = !exposureLocked
                && !whiteBalanceLocked
                && cameraId != null
                && isXiaomi15Device();
        if (!shouldLock) {
            clearLensCalibrationPending("not_applicable_".concat(reason));
            return false;
        }

        // The calibration key follows the zoom ratio, so a zoom change can select another key and
        // start a new calibration.
        String key = resolveCameraIdForDevice(zoomState.zoomRatio);
        boolean snapshotAvailable = calibrationsByKey.get(key) != null;
        if (!forceRefresh && snapshotAvailable) {
            clearLensCalibrationPending("snapshot_available_".concat(reason));
            return false;
        }

        // A calibration counts as started when none was in progress or the key differs from the
        // pending one.
        boolean started = !captureInProgress || !key.equals(lensCalibrationKey);

        captureInProgress = true;
        lensCalibrationKey = key;
        // A forced refresh takes the active physical-id override as its source. A new key clears
        // the source, and a repeat call for the same key keeps the earlier one.
        if (forceRefresh) {
            calibrationSourceId = activePhysicalIdOverride;
        } else if (started) {
            calibrationSourceId = null;
        }
        if (started || forceRefresh) {
            Logger.info("CameraManagerHelper", "prepareXiaomi15ManualLensCalibration: reason=" + reason
                    + ", forceRefresh=" + forceRefresh
                    + ", key=" + key + ", zoom=" + zoomState.zoomRatio
                    + ", previousSnapshot=" + snapshotAvailable
                    + ", sourcePhysicalId=" + toDisplayString(calibrationSourceId));
            return true;
        }
        return true;
    }

    public final void cancelSamsungRawFlashPrecapture(CameraCaptureSession session, RawJpegCaptureCoordinator capture)
            throws CameraAccessException {
        // The flag is tested and cleared under the coordinator's monitor, so the cancel is
        // submitted at most once for each time the flag is set. It stays cleared even when
        // submission fails.
        synchronized (capture) {
            if (!capture.rawFlashPrecaptureCancel) return;
            capture.rawFlashPrecaptureCancel = false;
        }
        try {
            cancelPrecaptureTrigger(session);
            synchronized (capture) {
                capture.metadata.put("samsung_raw_flash_precapture_cancel_status", "submitted");
            }
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            synchronized (capture) {
                capture.metadata.put("samsung_raw_flash_precapture_cancel_status", "failed");
            }
            // The status is recorded first, then the original exception is rethrown to the caller.
            throw e;
        }
    }

    /**
     * Builds one request per EV offset from a single shared builder. Each build copies the
     * builder's current targets, so the JPEG surface is added or removed only when the wanted
     * state changes.
     */
    public final void captureRawBracketBurst(CameraCaptureSession session, CaptureRequest.Builder request, RawJpegCaptureCoordinator capture, int generation,
        LinkedHashMap<String, String> metadata, int[] offsets, int assignedCaptureId)
            throws CameraAccessException {
        List<CaptureRequest> requests = new ArrayList<>();
        Surface jpegSurface = jpegImageReader.getSurface();
        // Assumes the builder arrives with the JPEG surface already attached.
        boolean shutter = true;
        metadata.put("raw_bracket_offsets_submitted", joinInts(offsets));
        for (int i = 0; i < offsets.length; i++) {
            int evOffset = offsets[i];
            boolean baseFrame = evOffset == 0;
            // Only the EV0 frame (or the first frame) also targets the JPEG reader.
            boolean jpegTarget = baseFrame || i == 0;
            if (jpegTarget && !shutter) {
                request.addTarget(jpegSurface);
                shutter = true;
            } else if (!jpegTarget && shutter) {
                request.removeTarget(jpegImageReader.getSurface());
                shutter = false;
            }
            int baseCompensation = aeCompensationIndex;
            Rational aeStep = getExposureCompensationStep2();
            float stepValue;
            // Converts EV to compensation index steps, for example an offset of 2 with a 1/3 EV
            // step gives round(2 / 0.333) = 6. Without a positive step the offset is used as the
            // index directly.
            int evIndex = (aeStep != null && !((stepValue = aeStep.floatValue()) <= 0.0F))
                    ? Math.round(evOffset / stepValue)
                    : evOffset;
            int targetCompensation = compensateExposure(baseCompensation + evIndex);
            request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    targetCompensation);
            request.setTag(new StillCaptureTag(evOffset, i, offsets.length));
            metadata.put("raw_bracket_frame_" + i + "_request_ev", Integer.toString(evOffset));
            metadata.put("raw_bracket_frame_" + i + "_ae_compensation_index", Integer.toString(targetCompensation));
            metadata.put("raw_bracket_frame_" + i + "_jpeg_target", Boolean.toString(jpegTarget));
            requests.add(buildRepeatingRequest(request));
        }
        // Restores the JPEG target so the caller's builder ends with the same targets it started
        // with.
        if (!shutter) {
            request.addTarget(jpegSurface);
        }
        metadata.put("ev_bracket_capture_enabled", "true");
        metadata.put("ev_bracket_capture_reason", "raw_burst_internal");
        metadata.put("ev_bracket_capture_request_count", Integer.toString(requests.size()));
        metadata.put("ev_bracket_delivery_contract", "single_reference_dng");
        metadata.put("raw_bracket_jpeg_target_policy", "ev0_jpeg_only");
        metadata.put("raw_burst_capture_callback_timeout_ms", Long.toString(8000L));
        recordRequestParams(request, metadata);
        // A cancelled coordinator stops here, after the metadata is filled but before anything is
        // submitted.
        if (!capture.isActive()) {
            Logger.info("CameraManagerHelper", "captureStillBurstWithAeLock: cancelled before capture burst.");
            return;
        }
        Logger.info("CameraManagerHelper", "captureStillBurstWithAeLock: submitting raw bracket offsets="
                + metadata.get("raw_bracket_offsets_submitted") + ", requestCount=" + requests.size()
                + ", scene=" + metadata.get("scene_type")
                + ", bracketMode=" + metadata.get("ev_bracket_mode")
                + ", rawCaptureAvailable=" + rawEnabled
                + ", generation=" + generation);
        // The same flag goes to both the burst callback and the timeout task. The 8000 ms delay
        // matches the timeout recorded in the metadata.
        AtomicBoolean fired = new AtomicBoolean(false);
        session.captureBurst(requests, new BurstCaptureCallback(this, capture, generation, fired, metadata, requests, assignedCaptureId), stillCaptureHandler);
        Handler stillHandler = stillCaptureHandler;
        // Without a still-capture handler the burst runs with no timeout task.
        if (stillHandler != null) {
            stillHandler.postDelayed(new BurstTimeoutTask(this, fired, generation, metadata, capture, session),
                    8000L);
        }
        Logger.info("CameraManagerHelper", "takePicture: after active-session captureBurst request, generation=" + generation);
    }

    public final boolean isCaptureRequestKeySupported(String keyName) {
        CameraCharacteristics characteristics = cameraCharacteristics;
        if (characteristics == null) return false;
        List<CaptureRequest.Key<?>> keys = characteristics.getAvailableCaptureRequestKeys();
        if (keys == null) return false;
        // Matches by key name string, so callers can name keys this API level has no constant for.
        // Missing characteristics or key list means unsupported.
        for (CaptureRequest.Key<?> key : keys) {
            if (keyName.equals(key.getName())) {
                return true;
            }
        }
        return false;
    }

    public final void retryPrecaptureWithFlashCopy(CameraCaptureSession session, CaptureRequest.Builder request, int generation) {
        if (afMode == 1 && allConditionsMet(isOppoDevice(), frontFacing, aeLocked, "on".equals(flashMode2), flashFired)) {
            // The retry budget is per camera: switching camera resets the counter.
            if (cameraId != null && !cameraId.equals(activeCameraId)) {
                activeCameraId = cameraId;
                deviceRetryCount = 0;
            }
            // After two retries the state moves to 6 and no further preflash is attempted.
            if (deviceRetryCount >= 2) {
                afMode = 6;
                recalibrationAttempts(false);
                return;
            }
            deviceRetryCount++;
            afMode = 2;
            // Each attempt gets a fresh id, so callbacks and timeouts can be matched to the
            // attempt that scheduled them.
            int retryAttemptId = captureCounter + 1;
            captureCounter = retryAttemptId;
            preflashTrace = Tracer.begin(PREFLASH_TRACE_KEY);

            CaptureRequest.Builder retryRequest;
            try {
                CameraDevice device = cameraDevice;
                Surface surface = previewSurface;
                if (device == null || surface == null || !surface.isValid()) {
                    throw new IllegalStateException("Preview unavailable");
                }
                CaptureRequest source = request.build();
                retryRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // Copies every key from the built request into a preview template. Flash and the
                // precapture trigger are then overridden so the retry runs with flash off and no
                // new precapture.
                for (CaptureRequest.Key key : source.getKeys()) {
                    retryRequest.set(key, source.get(key));
                }
                retryRequest.setTag(source.getTag());
                retryRequest.addTarget(surface);
                retryRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                retryRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                onPrecaptureUpdate(session, generation, retryAttemptId,
                        6, "request copy failed");
                return;
            }
            try {
                retryRequest.set(PREFLASH_REQUEST_KEY, 1);
            } catch (IllegalArgumentException e) {
                onPrecaptureUpdate(session, generation, retryAttemptId,
                        canRecordFallback(3) ? 5 : 6,
                        "request field unavailable");
                return;
            } catch (IllegalStateException e) {
                onPrecaptureUpdate(session, generation, retryAttemptId,
                        6, "builder unavailable");
                return;
            }
            CaptureRequest retry;
            try {
                retry = buildRepeatingRequest(retryRequest);
            } catch (IllegalArgumentException | IllegalStateException e) {
                onPrecaptureUpdate(session, generation, retryAttemptId,
                        6, "request build failed");
                return;
            }
            try {
                session.capture(retry, new CaptureResultCallback(this, generation, retryAttemptId), backgroundHandler);
                Handler handler = backgroundHandler;
                if (handler != null) {
                    // The 500 ms timeout is scheduled only after capture() returns without
                    // throwing.
                    handler.postDelayed(new TimeoutTask(this, session, generation, retryAttemptId, 0),
                            500L);
                } else {
                    // By this point the capture is already submitted; only the timeout could not
                    // be scheduled.
                    onPrecaptureUpdate(session, generation, retryAttemptId,
                            6, "handler unavailable");
                }
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                onPrecaptureUpdate(session, generation, retryAttemptId,
                        6, "submit failed");
            }
        }
    }

    public final boolean shouldUseHighZoomLens(int aeMode2, boolean isFront) {
        // The 5.0 zoom threshold is inclusive.
        return isFront && aeMode2 == 1
                && zoomState.zoomRatio >= 5.0F;
    }

}
