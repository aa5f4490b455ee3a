/*
 * Defines the camera.preview filter_transition schema once at class load and keeps one pending
 * trace span keyed by a token. The allowed-value sets feed the schema's oneOf checks, and
 * sanitizeId prepares ids for its length-limited fields. discardPending and takePendingIfToken
 * both clear the pending pair under the instance lock, so a pending span is handed out or ended at
 * most once.
 */
package ai.ellalin.lumaq.diagnostics;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import app.analytics.RelightMaterialQnnRunner;
import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;
import diagnostics.TraceSpan;

/** Camera preview telemetry schema and pending span state. */
public final class CameraPreviewTelemetry {
    public static final Set<String> cameraRoles;
    public static final Set<String> fallbackCodes;

    public static final AbTestEvent previewSchema;

    static {
        cameraRoles = Collections.unmodifiableSet(
                new LinkedHashSet<>(Arrays.asList("back", "front")));
        fallbackCodes = Collections.unmodifiableSet(
                new LinkedHashSet<>(Arrays.asList(
                        "none", "lut_load_failed", "renderer_unavailable", "first_frame_timeout")));
        // Attributes and error codes are registered on the builder before the schema object is
        // built from it.
        final RelightMaterialQnnRunner builder = new RelightMaterialQnnRunner("camera.preview", "filter_transition");
        builder.putAttribute("camera_role", TraceAttributes.oneOf(cameraRoles));
        builder.putAttribute("mode_id", TraceAttributes.maxLength(MediaPipelineTelemetry.MAX_KEY_LENGTH));
        builder.putAttribute("preview_lut_id", TraceAttributes.maxLength(MediaPipelineTelemetry.MAX_KEY_LENGTH));
        builder.putAttribute("preserve_previous_frame", TraceAttributes.flag());
        builder.putAttribute("highlight_recovery_enabled", TraceAttributes.flag());
        builder.putAttribute("fallback_code", TraceAttributes.oneOf(fallbackCodes));
        builder.addErrorCode("resource_missing");
        builder.addErrorCode("renderer_unavailable");
        builder.addErrorCode("render_failed");
        builder.addErrorCode("first_frame_timeout");
        previewSchema = new AbTestEvent(builder);
    }

    public TraceSpan pendingFile;
    /**
     * -1 marks an empty slot after a take or discard.
     */
    public long pendingToken;

    /**
     * Cuts to MAX_KEY_LENGTH first, then checks characters: "Mode_1.a" passes unchanged, "mode a"
     * becomes "unknown" because of the space, and an empty input also yields "unknown".
     */
    public static String sanitizeId(String value) {
        final String normalized = value.length() <= MediaPipelineTelemetry.MAX_KEY_LENGTH ? value
                : value.substring(0, MediaPipelineTelemetry.MAX_KEY_LENGTH);
        if (normalized.isEmpty()) {
            return "unknown";
        }
        for (int index = 0; index < normalized.length(); index++) {
            final char current = normalized.charAt(index);
            if (!(Character.isLetterOrDigit(current) || current == '_' || current == '-' || current == '.')) {
                return "unknown";
            }
        }
        return normalized;
    }

    public final synchronized void discardPending() {
        try {
            // Fields are cleared before end() so the slot is empty even if ending the span throws;
            // the catch repeats the reset.
            final TraceSpan oldSpan = pendingFile;
            pendingFile = null;
            pendingToken = -1L;
            if (oldSpan != null) {
                oldSpan.end();
            }
        } catch (Throwable ignored) {
            pendingFile = null;
            pendingToken = -1L;
        }
    }

    public final synchronized TraceSpan takePendingIfToken(long completedToken) {
        // A mismatched token leaves the pending span in place for its own completion.
        if (pendingToken != completedToken) {
            return null;
        }
        final TraceSpan span = pendingFile;
        pendingFile = null;
        pendingToken = -1L;
        return span;
    }
}
