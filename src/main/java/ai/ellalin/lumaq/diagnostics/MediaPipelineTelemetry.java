/*
 * Describes post-capture pipeline telemetry and records it within fixed bounds. The four schemas
 * built by buildStageSchema share one attribute set and error-code list and differ only in
 * experiment name. Stage results go either to the global Tracer through recordStage or onto a
 * parent span through enqueueStage, while reportFailure maps a throwable to an error code via
 * mapFailureCode. sanitizeKey and stageAttributes keep ids and numbers inside the limits the
 * schemas declare, and reportFailure and enqueueStage swallow their own errors.
 */
package ai.ellalin.lumaq.diagnostics;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import app.analytics.RelightMaterialQnnRunner;
import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;
import diagnostics.TraceSpan;
import diagnostics.Tracer;

/**
 * Bounded post-capture pipeline telemetry.
 */
public abstract class MediaPipelineTelemetry {

    /**
     * 256 MiB (2^28 bytes), the upper bound for input_bytes and output_bytes.
     */
    static final long MAX_BYTES = 268_435_456L;
    /**
     * 24 hours in milliseconds, the upper bound for elapsed_ms.
     */
    static final long MAX_DURATION_MS = 86_400_000L;
    /**
     * Shared key length limit, also used by CameraPreviewTelemetry.
     */
    static final int MAX_KEY_LENGTH = 64;

    /**
     * Allowed values for stage_id and previous_stage_id.
     */
    public static final Set<String> stageIds = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList("capture_output",
            "decode", "post_process",
            "filter_apply", "creative_compose",
            "encode", "save_private",
            "save_system_album",
            "thumbnail", "record_commit",
            "verify_output")));
    public static final Set<String> inputKinds = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList(
                    "jpeg", "dng", "raw_sensor", "png")));

    /**
     * Built during class initialization, so the stage and input-kind sets declared above must be
     * assigned first.
     */
    public static final AbTestEvent captureSchema = buildStageSchema("capture_output");
    public static final AbTestEvent processSchema = buildStageSchema("process_and_save");
    public static final AbTestEvent stageCompletedSchema = buildStageSchema("stage_completed");
    public static final AbTestEvent systemAlbumSaveSchema = buildStageSchema("system_album_save");

    public static AbTestEvent buildStageSchema(String experimentName) {
        final RelightMaterialQnnRunner builder = new RelightMaterialQnnRunner(
                "media.post_capture", experimentName);
        builder.putAttribute("stage_id", TraceAttributes.oneOf(stageIds));
        builder.putAttribute("previous_stage_id", TraceAttributes.oneOf(stageIds));
        builder.putAttribute("pipeline_id", TraceAttributes.maxLength(MAX_KEY_LENGTH));
        builder.putAttribute("mode_id", TraceAttributes.maxLength(MAX_KEY_LENGTH));
        builder.putAttribute("input_kind", TraceAttributes.oneOf(inputKinds));
        // Byte, size and duration attributes are declared with these ranges; stageAttributes and
        // SaveAlbumStageAttributes clamp values into the same limits.
        builder.putAttribute("input_bytes", TraceAttributes.range(0L, MAX_BYTES));
        builder.putAttribute("output_bytes", TraceAttributes.range(0L, MAX_BYTES));
        builder.putAttribute("output_width", TraceAttributes.range(0L, 100_000L));
        builder.putAttribute("output_height", TraceAttributes.range(0L, 100_000L));
        builder.putAttribute("elapsed_ms", TraceAttributes.range(0L, MAX_DURATION_MS));
        builder.putAttribute("fallback_used", TraceAttributes.flag());
        // Every code that mapFailureCode can return is registered here.
        for (String code : new String[]{
                "capture_data_missing", "decode_failed",
                "invalid_dimensions", "post_process_failed",
                "filter_failed", "creative_compose_failed",
                "encode_failed",
                "storage_insufficient", "write_failed",
                "permission_denied", "album_insert_failed",
                "record_commit_failed", "output_missing",
                "operation_interrupted"}) {
            builder.addErrorCode(code);
        }
        return new AbTestEvent(builder);
    }

    /**
     * Maps exceptions to the schema's error codes. Stages without a specific
     * code map to `write_failed`.
     */
    public static String mapFailureCode(final String stageId, final Throwable throwable) {
        // Exception type wins over stage: a SecurityException or InterruptedException is checked
        // before the cause chain and the stage switch.
        if (throwable instanceof SecurityException) {
            return "permission_denied";
        }
        if (throwable instanceof InterruptedException) {
            return "operation_interrupted";
        }
        // Walks at most six levels of the cause chain; for example an IOException caused by an
        // ErrnoException with ENOSPC maps to storage_insufficient in any stage.
        Throwable current = throwable;
        for (int depth = 0; depth < 6 && current != null; depth++) {
            if (current instanceof ErrnoException && ((ErrnoException) current).errno
                    == OsConstants.ENOSPC) {
                return "storage_insufficient";
            }
            current = current.getCause();
        }
        // stageId must not be null here, since a String switch on null throws
        // NullPointerException.
        switch (stageId) {
            case "capture_output":
                return "capture_data_missing";
            case "decode":
                return "decode_failed";
            case "post_process":
                return "post_process_failed";
            case "filter_apply":
                return "filter_failed";
            case "creative_compose":
                return "creative_compose_failed";
            case "encode":
            // thumbnail shares encode's code.
            case "thumbnail":
                return "encode_failed";
            case "save_system_album":
                return "album_insert_failed";
            case "record_commit":
                return "record_commit_failed";
            case "verify_output":
                return "output_missing";
            case "save_private":
            default:
                return "write_failed";
        }
    }

    /**
     * Records a failure of the given stage on the span.
     */
    public static void reportFailure(
            final TraceSpan span,
            final String stageId,
            final String failedOperation,
            final Exception exception,
            final long elapsedMs) {
        try {
            // The exception itself is not handed to the span: only its mapped code is, together
            // with a FeedbackException built from stage, operation and elapsed time.
            span.recordFailure(
                    mapFailureCode(stageId, exception),
                    new FeedbackException(stageId, failedOperation, elapsedMs));
        } catch (Throwable ignored) {
            // Telemetry failures are ignored.
        }
    }

    public static void recordStage(
            final String stageId,
            final long elapsedMs,
            final int width,
            final int height,
            final String fallbackCode,
            final long outputBytes) {
        // Records straight on stageCompletedSchema through Tracer with 0 as the last constructor
        // argument; enqueueStage passes 1 and records on a span instead.
        final CaptureFeedbackAttributes supplier = new CaptureFeedbackAttributes(
                stageId, fallbackCode, elapsedMs, width, height, outputBytes, 0);
        Tracer.record(stageCompletedSchema, supplier);
    }

    /**
     * Lower-cases the value, replaces other characters than a-z, 0-9 and '_'
     * with '_' and truncates it; null or empty input yields "none".
     */
    public static String sanitizeKey(final String value) {
        // For example "Night Mode!" becomes "night_mode_", and a 70-character key keeps its first
        // 64 characters.
        if (value == null || value.isEmpty()) {
            return "none";
        }
        final String normalized = value.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]", "_");
        final String truncated = normalized.length() > MAX_KEY_LENGTH
                ? normalized.substring(0, MAX_KEY_LENGTH) : normalized;
        return truncated.isEmpty() ? "none" : truncated;
    }

    /**
     * Records a completed stage on the given span.
     */
    public static void enqueueStage(
            final TraceSpan parent,
            final String stageId,
            final String fallbackCode,
            final long elapsedMs,
            final int width,
            final int height,
            final long outputBytes) {
        try {
            // Unlike recordStage, this needs a live parent span; a null span or any recording
            // error is swallowed by the catch.
            parent.record(new CaptureFeedbackAttributes(
                    stageId, fallbackCode, elapsedMs, width, height, outputBytes, 1));
        } catch (Throwable ignored) {
            // Telemetry failures are ignored.
        }
    }

    /**
     * Builds the per-stage map with clamping: elapsedMs of -5 becomes 0 and 100,000,000 becomes
     * 86,400,000; negative sizes become 0, outputBytes is capped at MAX_BYTES, and stageId is
     * stored as given.
     */
    public static LinkedHashMap<String, Object> stageAttributes(
            String stageId,
            String prev,
            long elapsedMs,
            int outW,
            int outH,
            long outputBytes,
            boolean fallbackUsed) {
        LinkedHashMap<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("stage_id", stageId);
        // previous_stage_id is left out entirely when there is no previous stage.
        if (prev != null) attrs.put("previous_stage_id", prev);
        attrs.put("elapsed_ms", Math.max(0L, Math.min(MAX_DURATION_MS, elapsedMs)));
        attrs.put("output_width", Math.max(0, outW));
        attrs.put("output_height", Math.max(0, outH));
        attrs.put("output_bytes", Math.max(0L, Math.min(MAX_BYTES, outputBytes)));
        attrs.put("fallback_used", fallbackUsed);
        return attrs;
    }
}
