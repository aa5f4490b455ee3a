/*
 * Coordinates one still capture that can return a JPEG, a set of RAW_SENSOR bracket frames and an
 * optional RAW-only candidate frame, and hands them to the callback as one bundle. Images from the
 * readers and results from the completion callback arrive separately and wait in maps keyed by
 * sensor timestamp. Each arrival encodes the pairs that now match, as a DNG and, unless DNG is
 * required, as a copied raw sensor frame, and then calls deliverIfReady. That method waits for the
 * JPEG and the expected bracket count, may submit the candidate request, and then either fails the
 * capture or delivers it, posting re-checks on the controller's still-capture handler while frames
 * are outstanding. Mutable state is guarded by this object's monitor, and terminal paths set
 * finished so that later callbacks return early.
 */
package app.camera;

import app.render.RawSensorFrame;
import ai.ellalin.lumaq.diagnostics.DiagnosticTask;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import app.camera3.CaptureResultHandler;
import diagnostics.TraceSpan;
import app.imaging.ImageUtils;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * RAW + JPEG still capture coordinator.
 *
 * <p>Pairs each RAW_SENSOR image with its capture result, encodes it to DNG and/or a raw sensor
 * frame, and delivers the RAW+JPEG bundle once the JPEG has arrived.</p>
 */
public final class RawJpegCaptureCoordinator {
    private static final String LOG_TAG = "CameraManagerHelper";

    public final CameraController controller;
    public final CaptureResultHandler callback;
    /**
     * When true, delivery waits for the bracket frames, and a capture that ends with no RAW at all
     * is recorded as a fallback.
     */
    public final boolean rawExpected;
    public final CameraCharacteristics characteristics;
    public final LinkedHashMap<String, String> metadata;
    /**
     * Delivery waits until bracketReceivedCount() reaches this value; the constructor clamps it to
     * zero or more.
     */
    public final int bracketExpectedCount;
    /**
     * When true, deliverIfReady submits the controlled RAW-only candidate request before it
     * delivers.
     */
    public final boolean stillRequired;
    public final CameraCaptureSession captureSession;
    /**
     * Compared with controller.sessionGeneration before the candidate request is submitted.
     */
    public final int generation;
    /**
     * Must equal controller.activeCaptureId for isActive to hold; it is also the key used for
     * session metadata and diagnostics spans.
     */
    public final int sessionId;
    /**
     * Bracket images that are still waiting for their capture result; a pair is removed from both
     * maps when it is encoded.
     */
    public final LinkedHashMap<Long, Image> rawImages = new LinkedHashMap<>();
    /**
     * Bracket capture results that are still waiting for their image, keyed by SENSOR_TIMESTAMP.
     */
    public final LinkedHashMap<Long, TotalCaptureResult> rawResults = new LinkedHashMap<>();
    /** EV offset per bracket frame, keyed by sensor timestamp. */
    public final LinkedHashMap<Long, Integer> rawEvOffsets = new LinkedHashMap<>();
    /**
     * Candidate images and results, paired by timestamp in the same way as the bracket maps.
     */
    public final LinkedHashMap<Long, Image> candidateImages = new LinkedHashMap<>();
    public final LinkedHashMap<Long, TotalCaptureResult> candidateResults = new LinkedHashMap<>();
    /**
     * Encoded bracket DNGs in encode order; the position of each one becomes the index in the
     * raw_bracket_frame_N_* metadata keys.
     */
    public final ArrayList<JpegData> bracketDngs = new ArrayList<>();
    public final ArrayList<RawSensorFrame> rawSensorFrames = new ArrayList<>();
    public final ArrayList<JpegData> candidateDngs = new ArrayList<>();
    public final ArrayList<RawSensorFrame> candidateSensorFrames = new ArrayList<>();
    /**
     * Metadata for the candidate request, seeded from the capture metadata and rebuilt from it on
     * each submit.
     */
    public final LinkedHashMap<String, String> candidateMetadata = new LinkedHashMap<>();
    /**
     * Volatile because isActive reads it without holding the lock.
     */
    public volatile boolean closed;
    /**
     * Holds the first JPEG received; deliverIfReady does nothing until this is set.
     */
    public byte[] jpegBytes;
    /**
     * The EV 0 bracket DNG, or the first one encoded if no EV 0 frame has arrived yet.
     */
    public byte[] referenceDng;
    public byte[] candidateDng;
    /**
     * Once set, delivery stops waiting for outstanding bracket frames, and a missing required DNG
     * leads to a processed-JPEG delivery instead of a failure.
     */
    public boolean partialDelivery;
    /**
     * Set by failCandidateSubmit and cleared by markCandidateCarrierCaptured; while set,
     * deliverIfReady does not try the candidate again.
     */
    public boolean candidateFailed;
    public boolean candidateSubmitted;
    public boolean stillRetryScheduled;
    public boolean finished;
    /**
     * Ensures that only one bracket re-check is posted per capture.
     */
    public boolean retryScheduled;

    /** Delay before delivery is checked again while RAW or candidate frames are outstanding. */
    private static final long RAW_PARTIAL_DELIVERY_TIMEOUT_MILLIS = 1000L;

    public boolean jpegTimeoutScheduled;
    public boolean captureStarted;
    public boolean rawFlashPrecaptureCancel;
    public LifecycleTask delayedRunnable;
    /**
     * Uptime in milliseconds at which the task armed by scheduleBracketDeadline is due, or 0 if
     * none was armed.
     */
    public long timeoutDeadlineMs;
    /**
     * A value of 2 means a valid DNG is required; any other value also allows raw sensor frames to
     * carry the capture.
     */
    public final int rawMode;
    public final int exifOrientation;
    public boolean samsungFlashOffRequired;
    public int pendingCount;
    /**
     * Incremented for each submitted request; reportCompletion waits until previewSequence catches
     * up with it.
     */
    public int captureStage;
    /**
     * Highest preview sequence reported through onPreviewResumed.
     */
    public int previewSequence;
    /** The highest still-capture request id whose capture completed or failed. */
    public int finishedRequestId;

    public RawJpegCaptureCoordinator(
            CameraController controller,
            CaptureResultHandler callback,
            boolean rawExpected,
            CameraCharacteristics characteristics,
            LinkedHashMap<String, String> metadata,
            int bracketExpectedCount,
            boolean stillRequired,
            CameraCaptureSession captureSession,
            int generation,
            int sessionId,
            int rawMode,
            int exifOrientation) {
        this.controller = controller;
        this.callback = callback;
        this.rawExpected = rawExpected;
        this.characteristics = characteristics;
        this.metadata = metadata;
        // A negative count becomes 0, so delivery never waits on bracket frames.
        this.bracketExpectedCount = Math.max(0, bracketExpectedCount);
        this.stillRequired = stillRequired;
        this.captureSession = captureSession;
        this.generation = generation;
        this.sessionId = sessionId;
        this.rawMode = rawMode;
        this.exifOrientation = exifOrientation;
        // The candidate starts from the same keys as the main capture, so its request can be built
        // even before the first submit resets it.
        candidateMetadata.putAll(metadata);
    }

    // ─── Main capture path ───

    /**
     * Arms the still JPEG wait timeout once per capture.
     */
    public final void scheduleJpegTimeout(
            final CameraCaptureSession session,
            final int captureId,
            final long timeoutMs
    ) {
        // Only the first call arms the timeout.
        synchronized (this) {
            // The check and the set happen together under the lock, so concurrent callers arm at
            // most one timeout.
            if (jpegTimeoutScheduled) {
                return;
            }
            jpegTimeoutScheduled = true;
            metadata.put("jpeg_capture_wait_timeout_ms", Long.toString(timeoutMs));
        }
        Handler h = controller.stillCaptureHandler;
        if (h == null) {
            // With no handler the timeout fires at once; createJpegTimeoutError returns null if
            // the JPEG already arrived or the capture ended, and logJpegWaitTimeout then reports
            // nothing.
            logJpegWaitTimeout(createJpegTimeoutError(timeoutMs, "still_capture_handler_unavailable"));
            return;
        }
        // The task receives the same delay it is posted with, plus the session and the capture id.
        h.postDelayed(new DiagnosticTask(this, timeoutMs, session, captureId, 1), timeoutMs);
    }

    /**
     * Arms the deadline of a single-frame RAW bracket when no still candidate is required.
     */
    public final void scheduleBracketDeadline(
            final CameraCaptureSession session,
            final int captureId,
            final int evOffset) {
        // Computed outside the lock; it is only used when the guard below passes.
        final long timeoutMs = CameraController.frameDurationForMode(1, true);
        synchronized (this) {
            final Handler h = controller.stillCaptureHandler;
            // Only a single-frame RAW capture with no candidate request and an available handler
            // gets a deadline.
            if (!rawExpected || bracketExpectedCount != 1
                    || stillRequired || h == null) {
                return;
            }
            // The controller's lifecycle generation at arming time is passed to the task together
            // with the capture id, session and EV offset.
            final int generation = controller.lifecycleGeneration.get();
            // Stored so that checkDeadline can run the task directly once this moment has passed,
            // without waiting for the posted copy.
            timeoutDeadlineMs = SystemClock.uptimeMillis() + timeoutMs;
            delayedRunnable = new LifecycleTask(this, captureId, session, generation, evOffset, 0);
            h.postDelayed(delayedRunnable, timeoutMs);
        }
    }

    public final int bracketReceivedCount() {
        // When DNG is required, only valid DNGs count. Otherwise the larger list counts, because a
        // frame can yield a sensor frame but skip its DNG; for example, 2 DNGs and 3 sensor frames
        // give 3.
        return isDngRequired() ? bracketDngs.size()
                : Math.max(bracketDngs.size(), rawSensorFrames.size());
    }

    // ─── Internal helpers ───

    public final void checkDeadline() {
        // Runs the armed task on the calling thread, but only when one was armed and its deadline
        // has already passed.
        if (delayedRunnable != null && timeoutDeadlineMs > 0L
                && SystemClock.uptimeMillis() >= timeoutDeadlineMs) {
            delayedRunnable.run();
        }
    }

    public final synchronized void setFlashOffStatus(String status) {
        metadata.put("samsung_flip5_non_raw_flash_off_status", status);
    }

    public final synchronized void requireSamsungFlashOff() {
        samsungFlashOffRequired = true;
        metadata.put("samsung_flip5_non_raw_flash_off_required", "true");
    }

    /** Records that the Samsung RAW flash precapture must be cancelled. */
    public final synchronized void requireRawFlashPrecaptureCancel() {
        rawFlashPrecaptureCancel = true;
        metadata.put("samsung_raw_flash_precapture_cancel_required", "true");
    }

    /**
     * Every DNG-required branch in the coordinator depends on this single comparison.
     */
    public final boolean isDngRequired() {
        return rawMode == 2;
    }

    public final boolean isInteractiveRawDecodeDisabled(RawSensorFrame frame) {
        // Returns true only for a single-frame capture without the DNG requirement whose metadata
        // says decoding is off in the interactive carrier phase; fallBackToLegacy changes the
        // phase to legacy_argb8, which turns this off.
        if (!isDngRequired() && bracketExpectedCount == 1) {
            if ("false".equals(metadata.get("raw_decode_enabled"))
                    && "interactive_raw_carrier".equals(metadata.get("raw_processing_phase"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Submits the RAW-only request of the controlled RAW source candidate, once per capture.
     */
    public final boolean submitControlledRawSourceCandidate() {
        // An inactive capture returns false without touching any candidate state.
        if (isActive()) {
            // Repeated calls report success without sending a second request.
            if (candidateSubmitted) {
                return true;
            }
            // When the camera device, the candidate reader or the characteristics are missing, it
            // returns false without marking the candidate as failed.
            if (controller.cameraDevice != null && controller.rawCandidateReader != null
                    && characteristics != null) {
                // The session this coordinator was built for must still be the controller's
                // current one; otherwise the candidate fails as stale_session.
                if (generation == controller.sessionGeneration
                        && captureSession == controller.captureSession2) {
                    // The stage is taken before submission, so reportCompletion holds back until
                    // the preview reports this stage or a later one.
                    final int stage = nextCaptureStage();
                    try {
                        // This is set before the request is built, so it stays true even if
                        // submission throws below.
                        candidateSubmitted = true;
                        // The candidate metadata is rebuilt from the latest capture metadata,
                        // which now includes results applied since construction.
                        candidateMetadata.clear();
                        candidateMetadata.putAll(metadata);
                        candidateMetadata.put("controlled_raw_source_candidate_status", "submitted");
                        CaptureRequest.Builder builder =
                                controller.buildStillCaptureRequest(false, true, false, candidateMetadata);
                        // The tag marks the request as a still capture for the callbacks that read
                        // it.
                        builder.setTag(new StillCaptureTag(0, 0, 1));
                        CameraController.recordRequestParams(builder, candidateMetadata);
                        updateCandidateStatus("submitted");
                        // The listener is installed before the request is sent, so an image that
                        // arrives right after capture() goes to this coordinator.
                        controller.rawCandidateReader.setOnImageAvailableListener(
                                new RawImageListener(this, 1), controller.stillCaptureHandler);
                        captureSession.capture(controller.buildRepeatingRequest(builder),
                                new CandidateCaptureCallback(this, stage), controller.stillCaptureHandler);
                        Logger.info(LOG_TAG,
                                "controlledRawSourceCandidate: submitted RAW-only sidecar, generation=" + generation);
                        return true;
                    } catch (CameraAccessException | IllegalArgumentException | IllegalStateException error) {
                        Logger.log(Log.WARN, LOG_TAG, "controlledRawSourceCandidate: submit failed.", error);
                        synchronized (this) {
                            // Roll the stage back only if no newer capture took it.
                            int current = captureStage;
                            if (stage == current) {
                                captureStage = current - 1;
                                reportCompletion("capture_stage_cancelled");
                            }
                        }
                        failCandidateSubmit("submit_failed", error);
                        return false;
                    }
                }
                // Reached only when the generation or the session no longer matches the
                // controller's.
                failCandidateSubmit("stale_session", null);
            }
        }
        return false;
    }

    /**
     * Encodes every candidate RAW image whose capture result has arrived.
     */
    public final void encodeCandidateRawFrames() {
        // Without characteristics, DngCreator cannot be built, so unmatched frames stay pending.
        final CameraCharacteristics characteristics = this.characteristics;
        if (characteristics == null) {
            return;
        }
        if (candidateImages.isEmpty()) {
            return;
        }
        if (candidateResults.isEmpty()) {
            return;
        }

        // Ready timestamps are collected first, so that entries are not removed from the map while
        // it is being iterated.
        final ArrayList<Long> readyFrames = new ArrayList<>();
        for (final Long timestamp : candidateImages.keySet()) {
            if (candidateResults.containsKey(timestamp)) {
                readyFrames.add(timestamp);
            }
        }

        for (final Long timestamp : readyFrames) {
            final Image image = candidateImages.remove(timestamp);
            final TotalCaptureResult result = candidateResults.remove(timestamp);
            if (image == null || result == null) {
                continue;
            }
            final long encodeStartNs = SystemClock.elapsedRealtimeNanos();
            // Candidate frames always use EV offset 0 and the candidate metadata, and a sensor
            // frame is attempted even though a DNG follows.
            RawSensorFrame rawSensorFrame = buildRawSensorFrame(image, result, 0, timestamp, candidateMetadata);
            if (rawSensorFrame != null) {
                candidateSensorFrames.add(rawSensorFrame);
                candidateMetadata.put("controlled_raw_source_candidate_raw_sensor_frame_count",
                        Integer.toString(candidateSensorFrames.size()));
            }
            try {
                try (ByteArrayOutputStream dngOutput = new ByteArrayOutputStream();
                     DngCreator creator = new DngCreator(characteristics, result)) {
                    creator.writeImage(dngOutput, image);
                    final byte[] dngBytes = dngOutput.toByteArray();
                    candidateDngs.add(new JpegData(dngBytes));
                    // Keeps the most recent candidate DNG; candidateDngs keeps every one of them.
                    candidateDng = dngBytes;
                    candidateMetadata.put("controlled_raw_source_candidate_dng_bytes",
                            Integer.toString(dngBytes.length));
                    candidateMetadata.put("controlled_raw_source_candidate_dng_frame_count",
                            Integer.toString(candidateDngs.size()));
                    candidateMetadata.put("controlled_raw_source_candidate_reference_timestamp_ns",
                            Long.toString(timestamp));
                    final long encodeElapsedMs = (SystemClock.elapsedRealtimeNanos() - encodeStartNs)
                            / 1_000_000L;
                    candidateMetadata.put("controlled_raw_source_candidate_dng_encode_elapsed_ms",
                            Long.toString(encodeElapsedMs));
                    Logger.info(LOG_TAG, "controlledRawSourceCandidate: encoded DNG bytes="
                            + dngBytes.length + ", timestampNs=" + timestamp
                            + ", elapsedMs=" + encodeElapsedMs);
                }
            } catch (IOException | IllegalArgumentException | IllegalStateException error) {
                Logger.log(Log.WARN, LOG_TAG, "controlledRawSourceCandidate: DNG encode failed.", error);
                candidateMetadata.put("controlled_raw_source_candidate_dng_encode_failed", "true");
                // An encode failure fails the candidate only when no sensor frame already carries
                // it.
                if (candidateSensorFrames.isEmpty()) {
                    failCandidateSubmit("encode_failed", error);
                }
            } finally {
                // The image is closed on every path, after both the plane copy and the DNG write
                // have read it.
                image.close();
            }
        }
    }

    public final void fallBackToLegacy(String reason, Exception cause) {
        // Setting partialDelivery lets deliverIfReady proceed without the rest of the bracket.
        partialDelivery = true;
        metadata.put("raw_decode_enabled", "false");
        metadata.put("raw_processing_phase", "legacy_argb8");
        // The pipeline phase is written under both the snake_case key and the camelCase key.
        metadata.put("raw_pipeline_phase", "legacy_argb8");
        metadata.put("rawPipelinePhase", "legacy_argb8");
        metadata.put("raw_dng_available", "false");
        metadata.put("raw_fallback_reason", reason);
        metadata.put("raw_bracket_expected_count", Integer.toString(bracketExpectedCount));
        // This count covers only DNGs, unlike bracketReceivedCount.
        metadata.put("raw_bracket_received_count", Integer.toString(bracketDngs.size()));
        metadata.put("raw_sensor_frame_count", Integer.toString(rawSensorFrames.size()));
        metadata.put("raw_sensor_frame_available", Boolean.toString(!rawSensorFrames.isEmpty()));
        if (cause != null) {
            // The exception message is used when present, otherwise the exception's simple class
            // name.
            String detail = cause.getMessage() != null
                    ? cause.getMessage()
                    : cause.getClass().getSimpleName();
            metadata.put("raw_error", detail);
        }
    }

    /**
     * Encodes every bracket RAW image whose capture result has arrived.
     *
     * <p>Only frames where BOTH Image (from ImageReader) AND TotalCaptureResult
     * (from completion callback) are available are encoded, so each DNG is written
     * with its own capture result.
     */
    public final void encodeRawBracketFrames() {
        final LinkedHashMap<String, String> captureMetadata = metadata;
        final CameraCharacteristics characteristics = this.characteristics;
        if (characteristics == null) {
            return;
        }
        if (rawImages.isEmpty()) {
            return;
        }
        if (rawResults.isEmpty()) {
            return;
        }

        // Only encode frames where BOTH Image and metadata are available.
        final ArrayList<Long> readyFrames = new ArrayList<>();
        for (final Long timestamp : rawImages.keySet()) {
            if (rawResults.containsKey(timestamp)) {
                readyFrames.add(timestamp);
            }
        }

        for (final Long timestamp : readyFrames) {
            final Image image = rawImages.remove(timestamp);
            final TotalCaptureResult result = rawResults.remove(timestamp);
            // The EV offset is removed together with its pair; a missing offset is treated as 0.
            final Integer evOffset = rawEvOffsets.remove(timestamp);
            if (image == null || result == null) {
                continue;
            }
            final int evOffsetValue = evOffset != null ? evOffset : 0;
            final int orientation = exifOrientation;
            final ArrayList<RawSensorFrame> sensorFrames = rawSensorFrames;
            final long encodeStartNs = SystemClock.elapsedRealtimeNanos();
            try {
                // When DNG is required, no sensor frame is built and every frame goes through
                // DngCreator.
                RawSensorFrame rawSensorFrame = isDngRequired()
                        ? null
                        : buildRawSensorFrame(image, result, evOffsetValue, timestamp, captureMetadata);

                if (rawSensorFrame != null) {
                    sensorFrames.add(rawSensorFrame);
                    captureMetadata.put("raw_sensor_frame_count", Integer.toString(sensorFrames.size()));
                    captureMetadata.put("raw_sensor_frame_available", "true");
                    captureMetadata.put("raw_bracket_received_count",
                            Integer.toString(bracketReceivedCount()));

                    // When the skip applies, the DNG for this frame is not written; the continue
                    // still runs the finally block, which closes the image.
                    if (isInteractiveRawDecodeDisabled(rawSensorFrame)) {
                        captureMetadata.put("raw_dng_encode_skipped", "true");
                        captureMetadata.put(
                                "raw_dng_encode_skip_reason",
                                "interactive_raw_decode_disabled");
                        captureMetadata.put("raw_carrier_kind", "raw_sensor_frame");
                        Logger.info(LOG_TAG, "RawJpegCaptureCoordinator: skipped DNG encode, rawSensorBytes="
                                + rawSensorFrame.getPlaneData().length + ", evOffset=" + evOffsetValue
                                + ", timestampNs=" + timestamp);
                        continue;
                    }
                }

                try (ByteArrayOutputStream dngOutput = new ByteArrayOutputStream();
                     DngCreator creator = new DngCreator(characteristics, result)) {
                    // Applies the EXIF orientation that was given to the constructor.
                    creator.setOrientation(orientation);
                    creator.writeImage(dngOutput, image);
                    final byte[] dngBytes = dngOutput.toByteArray();
                    // Output that does not pass the container check becomes an IOException and is
                    // handled below like any other encode failure.
                    if (!ImageUtils.isDngData(dngBytes)) {
                        throw new IOException("DngCreator emitted an invalid DNG container");
                    }
                    bracketDngs.add(new JpegData(dngBytes));
                    // The first DNG gets index 0, so the third one writes raw_bracket_frame_2_ev
                    // and the related keys.
                    final int bracketIndex = bracketDngs.size() - 1;
                    captureMetadata.put("raw_bracket_frame_" + bracketIndex + "_ev", Integer.toString(evOffsetValue));
                    captureMetadata.put("raw_bracket_frame_" + bracketIndex + "_timestamp_ns", Long.toString(timestamp));
                    captureMetadata.put("raw_bracket_frame_" + bracketIndex + "_bytes", Integer.toString(dngBytes.length));
                    captureMetadata.put("raw_bracket_received_count",
                            Integer.toString(bracketReceivedCount()));

                    // The EV 0 frame becomes the reference DNG; until it arrives, the first frame does.
                    if (referenceDng == null || evOffsetValue == 0) {
                        referenceDng = dngBytes;
                        captureMetadata.put("raw_dng_bytes", Integer.toString(dngBytes.length));
                        captureMetadata.put("raw_bracket_reference_ev", Integer.toString(evOffsetValue));
                        captureMetadata.put("raw_bracket_reference_timestamp_ns", Long.toString(timestamp));
                    }
                    final long encodeElapsedMs = (SystemClock.elapsedRealtimeNanos() - encodeStartNs)
                            / 1_000_000L;
                    captureMetadata.put("raw_dng_encode_elapsed_ms", Long.toString(encodeElapsedMs));
                    Logger.info(LOG_TAG, "RawJpegCaptureCoordinator: encoded DNG bytes="
                            + dngBytes.length + ", exifOrientation=" + orientation
                            + ", evOffset=" + evOffsetValue + ", timestampNs=" + timestamp
                            + ", elapsedMs=" + encodeElapsedMs);
                }
            } catch (IOException | IllegalArgumentException | IllegalStateException error) {
                Logger.log(Log.WARN, LOG_TAG, "RawJpegCaptureCoordinator: DNG encode failed.", error);
                captureMetadata.put("raw_dng_encode_failed", "true");
                // Keep going without fallback only when a raw sensor frame already carries the capture.
                if (isDngRequired() || rawSensorFrames.isEmpty()) {
                    fallBackToLegacy("encode_failed", error);
                }
            } finally {
                image.close();
            }
        }
    }

    /**
     * Delivers the capture once the JPEG and the expected RAW frames are in,
     * or arms a delayed re-check while frames are outstanding.
     */
    public final synchronized void deliverIfReady(boolean partialDeliveryTimer) {
        // cancelCapture runs before the JPEG check and marks an inactive capture as finished; a
        // missing JPEG simply waits for onJpegAvailable.
        if (finished || cancelCapture("deliver") || jpegBytes == null) {
            return;
        }
        // Bracket frames are still outstanding, partial delivery has not been recorded, and the
        // call did not come from a timer.
        if (rawExpected && bracketReceivedCount() < bracketExpectedCount
                && !partialDelivery
                && !partialDeliveryTimer) {

            // Bracket frames still outstanding: check again after a delay.
            if (retryScheduled || controller.stillCaptureHandler == null) {
                if (controller.stillCaptureHandler == null) {
                    // Handler unavailable: degrade immediately.
                    fallBackToLegacy("timeout", null);
                    // After the fallback, partialDelivery is set, so this nested call passes the
                    // bracket check.
                    deliverIfReady(true);
                    checkDeadline();
                }
                return;
            }

            // The flag is set before posting, so later arrivals do not post a second re-check.
            retryScheduled = true;
            controller.stillCaptureHandler.postDelayed(new CandidateTimeoutTask(this, 1), RAW_PARTIAL_DELIVERY_TIMEOUT_MILLIS);
            return;
        }

        // The candidate stage runs only once: after a success candidates exist, and after a
        // failure candidateFailed is set.
        if (stillRequired && getCandidateFrameCount() == 0
                && !candidateFailed
                && !partialDeliveryTimer) {
            if (submitControlledRawSourceCandidate()) {
                if (stillRetryScheduled || controller.stillCaptureHandler == null) {
                    if (controller.stillCaptureHandler == null) {
                        // Marking the candidate failed lets the nested call skip this block and
                        // continue to delivery.
                        failCandidateSubmit("still_capture_handler_unavailable", null);
                        deliverIfReady(false);
                    }
                    return;
                }
                stillRetryScheduled = true;
                controller.stillCaptureHandler.postDelayed(new CandidateTimeoutTask(this, 0), RAW_PARTIAL_DELIVERY_TIMEOUT_MILLIS);
                return;
            }
            // Submission was refused, so the candidate is marked failed and delivery continues
            // without it.
            failCandidateSubmit("submit_failed", null);
        }

        // Marks the candidate as captured when frames arrived, otherwise as unavailable when it
        // was required.
        if (getCandidateFrameCount() > 0) {
            markCandidateCarrierCaptured();
        } else if (stillRequired && !candidateFailed) {
            failCandidateSubmit("unavailable", null);
        }

        // Checks the container bytes again instead of trusting the field alone.
        boolean dngAvailable = referenceDng != null && ImageUtils.isDngData(referenceDng);
        if (isDngRequired() && !dngAvailable) {
            String reason = metadata.getOrDefault("raw_fallback_reason", "required_dng_unavailable");
            int interactiveFpsCapability = rawMode;
            // Recovery is allowed only when DNG is required, RAW was expected, and partial
            // delivery was already recorded; in that case the JPEG is delivered instead of the
            // capture failing.
            boolean runtimeRawRecoveryAllowed =
                    interactiveFpsCapability == 2
                            && rawExpected
                            && partialDelivery
                            && !dngAvailable
                            && jpegBytes != null;
            metadata.put("raw_dng_required", "true");
            metadata.put("raw_dng_available", "false");
            if (!runtimeRawRecoveryAllowed) {
                // On the failure path finished is set first, so any callback that arrives during
                // the teardown returns early.
                finished = true;
                CameraController.recordSessionMetadata(controller, sessionId, metadata);
                // The diagnostics span is failed first, then the images and readers are released,
                // and only then is the callback told.
                controller.settings.failStillCapture(sessionId, "required_dng_unavailable", "required_dng_unavailable");
                metadata.put("raw_fallback_reason", "required_dng_unavailable");
                clearAllImages();
                controller.clearStillCaptureReaders();
                reportCompletion("required_dng_unavailable");
                if (callback != null) {
                    callback.onCaptureFailed(new IOException(
                            "RAW_DNG_UNAVAILABLE: Camera2 did not produce a valid DNG"));
                }
                return;
            }
            metadata.put("raw_runtime_processed_jpeg_fallback", "true");
            // A blank fallback reason is recorded as raw_unavailable.
            metadata.put(
                    "raw_runtime_processed_jpeg_fallback_reason",
                    reason.trim().isEmpty() ? "raw_unavailable" : reason.trim());
            Logger.warn(LOG_TAG,
                    "RawJpegCaptureCoordinator: required DNG unavailable after runtime RAW failure; deliver processed JPEG fallback, reason=" + reason);
        }

        // Either a valid reference DNG or any raw sensor frame counts as RAW for the delivery
        // status.
        boolean deliveryRawAvailable = dngAvailable || !rawSensorFrames.isEmpty();
        // Becomes processed_jpeg when the runtime fallback was taken, jpeg_fast_path when that
        // flag is set in the metadata, and none otherwise.
        String deliveryRawPath = Boolean.parseBoolean(
                metadata.get("raw_runtime_processed_jpeg_fallback"))
                ? "processed_jpeg"
                : Boolean.parseBoolean(metadata.get("raw_jpeg_fast_path"))
                ? "jpeg_fast_path"
                : "none";
        // Set before the callbacks run, so any frame that arrives later is ignored.
        finished = true;
        CameraController.recordSessionMetadata(controller, sessionId, metadata);
        final CaptureState diagnostics = controller.settings;
        // The span is taken and completed under the diagnostics lock, so it is completed only once
        // even if another path reaches it.
        synchronized (diagnostics) {
            final TraceSpan span = diagnostics.takeStillCapture(sessionId);
            if (span != null) {
                span.complete(new DeliveredStatusSupplier(diagnostics, deliveryRawAvailable, deliveryRawPath));
            }
        }

        // Add rawExpected flag to metadata for downstream awareness
        metadata.put("raw_expected", Boolean.toString(rawExpected));

        // Neither a DNG nor a sensor frame exists, so the RAW status is recorded without the RAW
        // summary.
        if (referenceDng == null && rawSensorFrames.isEmpty()) {
            // No RAW produced at all.
            if (rawExpected && !partialDelivery) {
                // RAW was expected but HAL didn't produce it -- this is an error
                fallBackToLegacy("unavailable", null);
            } else {
                // RAW was not expected, or partial delivery already recorded the fallback
                metadata.put("raw_dng_available", "false");
            }
        } else {
            updateRawMetadata();
        }

        // Any unpaired images are closed and the readers are cleared before the callback runs.
        clearAllImages();
        controller.clearStillCaptureReaders();
        reportCompletion("jpeg_delivered");

        if (callback != null) {
            // The callback receives new lists; the byte arrays inside them are the same objects as
            // the coordinator holds.
            final ArrayList<byte[]> bracketDngBytes = new ArrayList<>(bracketDngs.size());
            for (final JpegData frame : bracketDngs) {
                bracketDngBytes.add(frame.data);
            }
            final ArrayList<RawSensorFrame> rawPixelFrames = new ArrayList<>(rawSensorFrames);
            final ArrayList<byte[]> candidateBracketDngBytes = new ArrayList<>(candidateDngs.size());
            for (final JpegData frame : candidateDngs) {
                candidateBracketDngBytes.add(frame.data);
            }
            final ArrayList<RawSensorFrame> candidateRawFrames = new ArrayList<>(candidateSensorFrames);
            callback.onImageReady(new PhotoCaptureState(
                    jpegBytes,
                    referenceDng,
                    metadata,
                    bracketDngBytes,
                    rawPixelFrames,
                    candidateDng,
                    candidateBracketDngBytes,
                    candidateRawFrames));
        }
    }

    /** Current capture stage token. */
    public final synchronized int getCaptureStage() {
        return captureStage;
    }

    /** Advances and returns the capture stage token under the owner lock. */
    public final synchronized int nextCaptureStage() {
        // Increments and returns the new stage under the lock, so two submissions never share a
        // stage.
        return ++captureStage;
    }

    public final RawSensorFrame buildRawSensorFrame(
            Image image,
            TotalCaptureResult metadataResult,
            int evOffset,
            long timestamp,
            LinkedHashMap<String, String> captureMetadata) {
        try {
            // Images without planes record missing_plane and yield no frame.
            Image.Plane[] planes = image.getPlanes();
            if (planes == null || planes.length == 0) {
                captureMetadata.put("raw_sensor_frame_error", "missing_plane");
                return null;
            }
            // RAW_SENSOR images have a single plane.
            Image.Plane plane = planes[0];
            // A duplicate is read so the image buffer's own position stays unchanged; the rewind
            // makes the copy start from the first byte.
            ByteBuffer source = plane.getBuffer().duplicate();
            source.rewind();
            // The pixels are copied into a heap array so the frame stays valid after the image is
            // closed.
            byte[] pixels = new byte[source.remaining()];
            source.get(pixels);
            // Each frame gets its own copy of the metadata, overlaid with that frame's capture
            // result, so frames do not share values.
            LinkedHashMap<String, String> frameMetadata = new LinkedHashMap<>(captureMetadata);
            // Record this frame's own capture result.
            CameraController.applyCaptureResult(controller, frameMetadata, metadataResult, generation);
            frameMetadata.put("raw_sensor_frame_ev", Integer.toString(evOffset));
            frameMetadata.put("raw_sensor_frame_timestamp_ns", Long.toString(timestamp));
            frameMetadata.put("raw_sensor_frame_width", Integer.toString(image.getWidth()));
            frameMetadata.put("raw_sensor_frame_height", Integer.toString(image.getHeight()));
            frameMetadata.put("raw_sensor_frame_row_stride", Integer.toString(plane.getRowStride()));
            frameMetadata.put("raw_sensor_frame_pixel_stride", Integer.toString(plane.getPixelStride()));
            return new RawSensorFrame(
                    pixels,
                    image.getWidth(),
                    image.getHeight(),
                    plane.getRowStride(),
                    plane.getPixelStride(),
                    evOffset,
                    timestamp,
                    frameMetadata);
        } catch (IllegalArgumentException | IllegalStateException error) {
            Logger.log(Log.WARN, LOG_TAG, "buildRawSensorFrameData: failed to copy RAW_SENSOR plane.", error);
            // Records the failure reason in the shared metadata, so it can be delivered even
            // though no frame was built.
            captureMetadata.put("raw_sensor_frame_error", error.getMessage() != null
                    ? error.getMessage()
                    : error.getClass().getSimpleName());
            return null;
        }
    }

    /** Cancels the capture once it is no longer active; returns whether it did. */
    public final boolean cancelCapture(final String reason) {
        // While the capture is active nothing changes and false is returned, so callers can use
        // this as an early-return guard.
        if (isActive()) {
            return false;
        }
        finished = true;
        // This local holds sessionId, the key under which diagnostics store the still capture.
        final int generation = sessionId;
        CameraController.recordSessionMetadata(controller, generation, metadata);
        final CaptureState diagnostics = controller.settings;
        synchronized (diagnostics) {
            final TraceSpan span = diagnostics.takeStillCapture(generation);
            if (span != null) {
                span.cancel(new StatusSupplier(diagnostics, reason, 1));
            }
        }
        metadata.put("capture_cancelled", "true");
        metadata.put("capture_cancelled_reason", reason);
        // Only the pending images are dropped here; the readers are not cleared and no callback
        // runs.
        clearAllImages();
        return true;
    }

    /** Number of candidate frames captured so far. */
    public final int getCandidateFrameCount() {
        // Candidate DNGs and candidate sensor frames come from the same images, so the larger
        // count is taken as the number of captured frames.
        return Math.max(candidateDngs.size(), candidateSensorFrames.size());
    }

    /** Closes and drops the pending candidate images and results. */
    public final void clearCandidateImages() {
        for (final Image image : candidateImages.values()) {
            image.close();
        }
        candidateImages.clear();
        // Results hold no buffers, so they are cleared without any closing.
        candidateResults.clear();
    }

    /** Closes and drops all pending images and results. */
    public final void clearAllImages() {
        for (final Image image : rawImages.values()) {
            image.close();
        }
        rawImages.clear();
        rawResults.clear();
        rawEvOffsets.clear();
        clearCandidateImages();
    }

    // ─── Controlled RAW-source candidate ───

    /**
     * Records the candidate status together with the candidate's request settings.
     */
    public final void updateCandidateStatus(String status) {
        metadata.put("controlled_raw_source_candidate_status", status);
        // Copies six request settings from the candidate metadata, using an empty string for any
        // that are missing.
        metadata.put(
                "controlled_raw_source_candidate_capture_request_ae_lock",
                candidateMetadata.getOrDefault("capture_request_ae_lock", ""));
        metadata.put(
                "controlled_raw_source_candidate_capture_request_awb_mode",
                candidateMetadata.getOrDefault("capture_request_awb_mode", ""));
        metadata.put(
                "controlled_raw_source_candidate_capture_request_edge_mode",
                candidateMetadata.getOrDefault("capture_request_edge_mode", ""));
        metadata.put(
                "controlled_raw_source_candidate_capture_request_noise_reduction_mode",
                candidateMetadata.getOrDefault("capture_request_noise_reduction_mode", ""));
        metadata.put(
                "controlled_raw_source_candidate_capture_request_tonemap_mode",
                candidateMetadata.getOrDefault("capture_request_tonemap_mode", ""));
        metadata.put(
                "controlled_raw_source_candidate_capture_request_shading_mode",
                candidateMetadata.getOrDefault("capture_request_shading_mode", ""));
    }

    /** Fails the capture after an unexpected error. */
    public final synchronized void failDelivery(final Exception error) {
        // A capture that has already finished or been cancelled ignores the error.
        if (finished || cancelCapture("error")) {
            return;
        }
        finished = true;
        final int generation = sessionId;
        CameraController.recordSessionMetadata(controller, generation, metadata);
        // The span is failed with delivery_failed before the images and readers are released and
        // the callback is told.
        controller.settings.failStillCapture(generation, "delivery_failed", "coordinator_error");
        clearAllImages();
        controller.clearStillCaptureReaders();
        reportCompletion("coordinator_error");
        if (callback != null) {
            callback.onCaptureFailed(error);
        }
    }

    /** Finishes the still capture at the controller once the preview has caught up. */
    public final void reportCompletion(final String reason) {
        // The controller is finished only after the capture has ended and the preview has reached
        // its stage; for example, with captureStage 2 and previewSequence 1 it waits until
        // onPreviewResumed(2).
        if (!closed && finished && previewSequence >= captureStage) {
            controller.finishStillCapture(sessionId, reason);
        }
    }

    public final boolean isActive() {
        // All four conditions must hold; a newer capture replacing activeCaptureId makes this one
        // inactive.
        return !closed
                && !controller.closing
                && controller.autoFocusLocked.get()
                && controller.activeCaptureId.get() == sessionId;
    }

    /** Whether the capture is finished or no longer active. */
    public final synchronized boolean isDone() {
        return finished || !isActive();
    }

    /**
     * Whether this capture expects RAW+JPEG.
     */
    public final synchronized boolean isRawExpected() {
        return rawExpected;
    }

    /** Records that candidate frames were captured. */
    public final void markCandidateCarrierCaptured() {
        // A later success clears an earlier failure flag.
        candidateFailed = false;
        metadata.put("controlled_raw_source_candidate_status", "carrier_captured");
        metadata.put("controlled_raw_source_candidate_dng_bytes",
                Integer.toString(candidateDng != null ? candidateDng.length : 0));
        metadata.put("controlled_raw_source_candidate_dng_frame_count",
                Integer.toString(candidateDngs.size()));
        metadata.put("controlled_raw_source_candidate_raw_sensor_frame_count",
                Integer.toString(candidateSensorFrames.size()));
        updateCandidateStatus("carrier_captured");
    }

    public final void failCandidateSubmit(String status, Exception cause) {
        // Pending candidate images are closed, but the candidate DNGs and sensor frames already
        // encoded are kept.
        candidateFailed = true;
        clearCandidateImages();
        metadata.put("controlled_raw_source_candidate_status", status);
        metadata.put("controlled_raw_source_candidate_dng_frame_count",
                Integer.toString(candidateDngs.size()));
        metadata.put("controlled_raw_source_candidate_raw_sensor_frame_count",
                Integer.toString(candidateSensorFrames.size()));
        if (cause != null) {
            metadata.put("controlled_raw_source_candidate_error",
                    cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
        }
        updateCandidateStatus(status);
    }

    public final synchronized IOException createJpegTimeoutError(
            final long timeoutMs,
            final String reasonSuffix
    ) {
        // Returns null, with no side effects beyond a possible cancel, when the capture is
        // finished, inactive, or already has its JPEG.
        if (finished
                || cancelCapture("jpeg_timeout_" + reasonSuffix)
                || jpegBytes != null) {
            return null;
        }
        finished = true;
        final int generation = sessionId;
        CameraController.recordSessionMetadata(controller, generation, metadata);
        final CaptureState diagnostics = controller.settings;
        synchronized (diagnostics) {
            final TraceSpan span = diagnostics.takeStillCapture(generation);
            if (span != null) {
                String failure = "jpeg_timeout";
                final StatusSupplier update = new StatusSupplier(diagnostics, reasonSuffix, 0);
                try {
                    // The failure is labelled jpeg_timeout only when the span's spec lists that
                    // type; a missing spec or any error while checking falls back to
                    // unexpected_error.
                    if (!span.spec.errorTypes.contains("jpeg_timeout")) {
                        failure = "unexpected_error";
                    }
                } catch (Throwable error) {
                    failure = "unexpected_error";
                }
                span.fail("timeout", failure, update);
            }
        }
        metadata.put("jpeg_capture_timeout", "true");
        metadata.put("jpeg_capture_timeout_reason", reasonSuffix);
        metadata.put("jpeg_capture_timeout_ms", Long.toString(timeoutMs));
        metadata.put("jpeg_capture_timeout_raw_expected", Boolean.toString(rawExpected));
        clearAllImages();
        controller.clearStillCaptureReaders();
        reportCompletion("jpeg_timeout");
        // Returns the error instead of reporting it; logJpegWaitTimeout hands it to the callback.
        return new IOException("Still JPEG timed out after " + timeoutMs + "ms");
    }

    /** Burst capture failed: deliver whatever frames have arrived. */
    public final synchronized void failBurstCapture(IllegalStateException error) {
        if (finished) {
            return;
        }
        // If the JPEG is not in yet, the nested call returns, and the flag lets a later JPEG
        // deliver without waiting for the bracket.
        partialDelivery = true;
        metadata.put("raw_partial_delivery_enabled", "true");
        metadata.put("raw_partial_delivery_reason", "burst_capture_failed");
        metadata.put("raw_fallback_reason", "burst_capture_failed");
        metadata.put("raw_bracket_received_count", Integer.toString(bracketDngs.size()));
        metadata.put("raw_sensor_frame_count", Integer.toString(rawSensorFrames.size()));
        metadata.put("raw_error", error.getMessage() != null
                ? error.getMessage()
                : error.getClass().getSimpleName());
        // The true argument skips both the bracket wait and the candidate submit.
        deliverIfReady(true);
    }

    public final void updateRawMetadata() {
        // Multi-frame brackets record phase4_raw_bracket_capture and single frames
        // phase1_raw_passthrough; for example, 3 expected frames give phase4.
        String phase = bracketExpectedCount > 1
                ? "phase4_raw_bracket_capture"
                : "phase1_raw_passthrough";
        // Any encoded bracket DNG counts here, without the container check used in deliverIfReady.
        boolean dngAvailable = referenceDng != null || !bracketDngs.isEmpty();
        boolean rawSensorAvailable = !rawSensorFrames.isEmpty();
        boolean decodeEnabled = isDngRequired();
        metadata.put("raw_decode_enabled", Boolean.toString(decodeEnabled));
        metadata.put("raw_processing_phase", decodeEnabled ? "deterministic_raw_dng" : "interactive_raw_carrier");
        metadata.put("raw_pipeline_phase", phase);
        metadata.put("rawPipelinePhase", phase);
        metadata.put("raw_dng_available", Boolean.toString(dngAvailable));
        metadata.put("raw_bracket_expected_count", Integer.toString(bracketExpectedCount));
        metadata.put("raw_bracket_received_count", Integer.toString(bracketReceivedCount()));
        metadata.put("raw_sensor_frame_count", Integer.toString(rawSensorFrames.size()));
        metadata.put("raw_sensor_frame_available", Boolean.toString(rawSensorAvailable));
        metadata.put("raw_carrier_available", Boolean.toString(dngAvailable || rawSensorAvailable));
        // The carrier kind is dng+raw_sensor_frame when both kinds exist, otherwise the one that
        // exists, or none.
        metadata.put("raw_carrier_kind", dngAvailable && rawSensorAvailable
                ? "dng+raw_sensor_frame"
                : dngAvailable ? "dng" : rawSensorAvailable ? "raw_sensor_frame" : "none");
    }

    /**
     * Falls back to the legacy pipeline with partial delivery enabled and drops pending images.
     */
    public final synchronized void failRawPartialDelivery(String reason, IllegalStateException error) {
        if (finished) {
            return;
        }
        // Unlike fallBackToLegacy alone, this also closes pending images, so unmatched frames are
        // dropped instead of encoded later.
        metadata.put("raw_partial_delivery_enabled", "true");
        fallBackToLegacy(reason, error);
        clearAllImages();
    }

    public final synchronized void markCaptureStarted() {
        // Marks the capture as started once; an inactive capture is cancelled instead.
        if (captureStarted
                || cancelCapture("capture_started")) {
            return;
        }
        captureStarted = true;
    }

    public final void logJpegWaitTimeout(IOException timeout) {
        // A null timeout means the capture already ended or its JPEG arrived, so nothing is
        // reported.
        if (timeout != null && callback != null) {
            Logger.error(LOG_TAG, "postJpegWaitTimeout: " + timeout.getMessage(), timeout);
            callback.onCaptureFailed(timeout);
        }
    }

    /** Stores a bracket RAW image and encodes every frame whose result is in. */
    public final synchronized void onRawAvailable(Image image) {
        if (finished
                || cancelCapture("raw_available")) {
            // Rejected images are closed at once so that their reader buffers are returned.
            image.close();
            return;
        }
        long timestamp = image.getTimestamp();
        // A second image with the same timestamp replaces the first, and the older one is closed.
        Image previous = rawImages.put(timestamp, image);
        if (previous != null) {
            previous.close();
        }
        // Encodes any frame whose result already arrived, then re-checks delivery.
        encodeRawBracketFrames();
        deliverIfReady(false);
    }

    /** Stores a candidate RAW image and encodes every candidate frame whose result is in. */
    public final synchronized void onCandidateRawAvailable(Image image) {
        if (finished
                || cancelCapture("candidate_raw_available")) {
            image.close();
            return;
        }
        long timestamp = image.getTimestamp();
        // A duplicate candidate timestamp replaces the older image, which is then closed.
        Image previous = candidateImages.put(timestamp, image);
        if (previous != null) {
            previous.close();
        }
        encodeCandidateRawFrames();
        deliverIfReady(false);
    }

    public final synchronized void onCaptureCompleted(
            TotalCaptureResult result, CaptureRequest request) {
        if (finished
                || cancelCapture("capture_completed")) {
            return;
        }
        Object tag = request.getTag();
        // A tag of any other type is treated like an untagged request.
        StillCaptureTag stillTag = tag instanceof StillCaptureTag ? (StillCaptureTag) tag : null;
        // Only untagged or EV 0 results feed the capture metadata; each DNG keeps its own result.
        if (stillTag == null || stillTag.evOffset == 0) {
            CameraController.applyCaptureResult(
                    controller, metadata, result, generation);
        }
        // A result without a timestamp is not stored, so it never pairs with an image.
        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp != null) {
            rawResults.put(timestamp, result);
            // Untagged results are recorded as EV 0, so they can become the reference frame.
            rawEvOffsets.put(timestamp, stillTag != null ? stillTag.evOffset : 0);
        }
        encodeRawBracketFrames();
        deliverIfReady(false);
    }

    public final synchronized void onJpegAvailable(byte[] data) {
        if (finished
                || cancelCapture("jpeg_available")) {
            return;
        }
        if (jpegBytes != null) {
            // Only the first JPEG is kept; further ones are only counted.
            String previousCount = metadata.get("jpeg_extra_frame_count");
            int extraFrameCount = 0;
            if (previousCount != null) {
                try {
                    // An unparsable count is logged and restarts from 0, so it is stored as 1.
                    extraFrameCount = Integer.parseInt(previousCount);
                } catch (final NumberFormatException error) {
                    Logger.log(Log.WARN, LOG_TAG,
                            "parseMetadataInt: invalid value for jpeg_extra_frame_count=" + previousCount, error);
                }
            }
            extraFrameCount++;
            metadata.put("jpeg_extra_frame_count", Integer.toString(extraFrameCount));
            return;
        }
        // The JPEG is the last delivery gate, so encoding and delivery are both tried again now
        // that it is here.
        jpegBytes = data;
        encodeRawBracketFrames();
        deliverIfReady(false);
    }

    public final synchronized void onPreviewResumed(
            final int capture,
            final String reason) {
        if (closed) {
            return;
        }
        // The preview sequence only moves forward, so an older sequence cannot
        // finish a newer still wait.
        previewSequence = Math.max(previewSequence, capture);
        // The reason is recorded with a preview_resumed_ prefix, and the controller is finished
        // only if the capture has also ended.
        reportCompletion("preview_resumed_" + reason);
    }
}
