/*
 * Defines the closed value sets and the five telemetry events for camera open, preview
 * configuration, still capture, preview recovery and white balance; all of them are built once
 * when the class loads. Each instance tracks in-flight trace spans, and each span is paired with
 * an int token. The synchronized release methods end a span only when the caller's token matches,
 * then set the token to -1 so a late or repeated call is ignored. A still capture runs as
 * startStillCapture, then applyFlashStatus updates for the same token, then failStillCapture or
 * takeStillCapture. buildFlashDiagnostics turns the flash fields and terminal codes into an
 * attribute map whose keys match attributes of the still-capture event.
 */
package app.camera;

import ai.ellalin.lumaq.diagnostics.EventAttributesSupplier;
import diagnostics.AbTestEvent;
import diagnostics.AttributePolicy;
import diagnostics.TraceSpan;
import diagnostics.Tracer;
import telemetry.AbTestEventBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Camera telemetry: event definitions for device open, preview configuration, still capture,
 * recovery and white balance, the pending spans tracked by request token, and the flash
 * precapture outcome reported with the still-capture span.
 */
public final class CaptureState {
    /**
     * These sets must stay declared above the static block, because Java runs static initializers
     * in textual order; moving the block above them would hand null sets to
     * AttributePolicy.enumeration.
     */
    public static final Set<String> cameraRoles = immutableSetOf(
            "back", "front");
    public static final Set<String> flashModes = immutableSetOf(
            "auto", "on", "off", "unknown");
    public static final Set<String> flashRequestStrategies = immutableSetOf(
            "standard_single", "ae_owned_single", "not_applicable", "unknown");
    public static final Set<String> flashRouteKinds = immutableSetOf(
            "independent_physical", "logical", "other", "not_raw", "unknown");
    /**
     * Also the target vocabulary of normalizeReasonCode, which returns a member of this set for
     * any non-null input.
     */
    public static final Set<String> flashPrecaptureStatuses = immutableSetOf(
            "not_required", "pending", "repeating_ready", "trigger_callback_timeout",
            "convergence_timeout", "repeating_request_failed", "unavailable", "other");
    public static final Set<String> captureFallbackCodes = immutableSetOf(
            "none", "wide_color_disabled", "direct_output_disabled", "yuv_output_disabled",
            "raw_output_disabled", "direct_output_exception", "outputs_changed");
    /**
     * Checked again in buildFlashDiagnostics, where any code not listed here is reported as none.
     */
    public static final Set<String> jpegFallbackCodes = immutableSetOf(
            "none", "jpeg_fast_path", "processed_jpeg");
    public static final Set<String> recoveryReasonCodes = immutableSetOf(
            "device_in_use", "max_cameras_in_use", "camera_disabled", "device_error",
            "service_error", "outputs_changed", "direct_output_unsupported",
            "direct_output_exception", "surface_destroyed", "unusable_session",
            "capture_recovery", "other");
    public static final Set<String> whiteBalanceModes = immutableSetOf(
            "auto", "locked");
    public static final Set<String> requestContexts = immutableSetOf(
            "preview", "capture");
    public static final Set<String> whiteBalanceRoutes = immutableSetOf(
            "auto_awb", "huawei_native_auto_ui_disabled",
            "huawei_native_locked_auto_manual_preview",
            "huawei_native_locked_auto_manual_capture", "vivo_s50_front_native_neutral",
            "oppo_find_x9_ultra_native_neutral", "oppo_find_x9_ultra_lens_calibration_auto",
            "xiaomi15_lens_calibration_auto", "calibrated_auto_snapshot",
            "system_cct", "neutral_daylight", "neutral_auto",
            "honor_neutral_auto_fallback", "honor_lens_auto_fallback",
            "honor_lens_native_auto", "honor_neutral_calibrated_fallback",
            "vendor_color_temperature", "calibrated_gains", "unknown");
    public static final Set<String> awbStates = immutableSetOf(
            "continuous_auto", "locked_auto", "manual", "unknown");
    public static final Set<String> gainsLayouts = immutableSetOf(
            "rggb", "huawei_normalized_rggb", "hal_owned", "unknown");
    public static final AbTestEvent openEvent;
    public static final AbTestEvent previewConfigEvent;
    public static final AbTestEvent stillCaptureEvent;
    public static final AbTestEvent recoveryEvent;
    public static final AbTestEvent whiteBalanceEvent;

    static {
        // Each builder names a category and an operation, declares every attribute with its policy
        // and registers its error codes, and is then passed to AbTestEvent to form the event.
        AbTestEventBuilder openBuilder = new AbTestEventBuilder("camera.device", "open");
        openBuilder.attribute("camera_role", AttributePolicy.enumeration(
                cameraRoles));
        openBuilder.attribute("raw_requested", AttributePolicy.gate());
        openBuilder.attribute("still_output_requested", AttributePolicy.gate());
        openBuilder.attribute("recovery_attempt", AttributePolicy.range(
                0, 20));
        openBuilder.error("output_setup_failed");
        openBuilder.error("resources_unavailable");
        openBuilder.error("open_failed");
        openBuilder.error("stale_callback");
        openBuilder.error("device_disconnected");
        openBuilder.error("device_in_use");
        openBuilder.error("max_cameras_in_use");
        openBuilder.error("camera_disabled");
        openBuilder.error("device_error");
        openBuilder.error("service_error");
        openBuilder.error("open_retry");
        openEvent = new AbTestEvent(openBuilder);

        AbTestEventBuilder previewConfigBuilder = new AbTestEventBuilder("camera.session", "configure_preview");
        previewConfigBuilder.attribute("camera_role", AttributePolicy.enumeration(
                cameraRoles));
        previewConfigBuilder.attribute("direct_output", AttributePolicy.gate());
        previewConfigBuilder.attribute("yuv_output", AttributePolicy.gate());
        previewConfigBuilder.attribute("jpeg_output", AttributePolicy.gate());
        previewConfigBuilder.attribute("raw_output", AttributePolicy.gate());
        previewConfigBuilder.attribute("wide_color", AttributePolicy.gate());
        previewConfigBuilder.attribute("preview_paused", AttributePolicy.gate());
        previewConfigBuilder.attribute("fallback_code", AttributePolicy.enumeration(
                captureFallbackCodes));
        previewConfigBuilder.error("resources_unavailable");
        previewConfigBuilder.error("surface_unavailable");
        previewConfigBuilder.error("stale_session");
        previewConfigBuilder.error("configuration_failed");
        previewConfigBuilder.error("repeating_failed");
        previewConfigBuilder.error("preview_exception");
        previewConfigEvent = new AbTestEvent(previewConfigBuilder);

        AbTestEventBuilder stillCaptureBuilder = new AbTestEventBuilder("camera.capture", "still_capture");
        stillCaptureBuilder.attribute("camera_role", AttributePolicy.enumeration(
                cameraRoles));
        stillCaptureBuilder.attribute("raw_requested", AttributePolicy.gate());
        stillCaptureBuilder.attribute("raw_carrier", AttributePolicy.gate());
        stillCaptureBuilder.attribute("flash_mode", AttributePolicy.enumeration(
                flashModes));
        stillCaptureBuilder.attribute("fallback_code", AttributePolicy.enumeration(
                jpegFallbackCodes));
        // reason(64) pairs with buildFlashDiagnostics, which cuts the reported reason to at most
        // 64 characters.
        stillCaptureBuilder.attribute("reason_code", AttributePolicy.reason(64));
        stillCaptureBuilder.attribute("flash_request_strategy",
                AttributePolicy.enumeration(
                        flashRequestStrategies));
        stillCaptureBuilder.attribute("flash_route_kind", AttributePolicy.enumeration(
                flashRouteKinds));
        stillCaptureBuilder.attribute("flash_precapture_status",
                AttributePolicy.enumeration(
                        flashPrecaptureStatuses));
        stillCaptureBuilder.error("submit_failed");
        stillCaptureBuilder.error("delivery_failed");
        stillCaptureBuilder.error("jpeg_timeout");
        stillCaptureBuilder.error("required_dng_unavailable");
        stillCaptureEvent = new AbTestEvent(stillCaptureBuilder);

        AbTestEventBuilder recoveryBuilder = new AbTestEventBuilder("camera.recovery", "preview_reopen");
        recoveryBuilder.attribute("camera_role", AttributePolicy.enumeration(
                cameraRoles));
        recoveryBuilder.attribute("recovery_attempt", AttributePolicy.range(
                0, 20));
        recoveryBuilder.attribute("reason_code", AttributePolicy.enumeration(
                recoveryReasonCodes));
        recoveryBuilder.error("retry_exhausted");
        recoveryBuilder.error("validation_failed");
        recoveryBuilder.error("close_timeout");
        recoveryBuilder.error("post_failed");
        recoveryBuilder.error("recovery_failed");
        recoveryEvent = new AbTestEvent(recoveryBuilder);

        AbTestEventBuilder whiteBalanceBuilder = new AbTestEventBuilder("camera.white_balance", "apply_request");
        whiteBalanceBuilder.attribute("camera_role", AttributePolicy.enumeration(
                cameraRoles));
        whiteBalanceBuilder.attribute("white_balance_mode", AttributePolicy.enumeration(
                whiteBalanceModes));
        whiteBalanceBuilder.attribute("request_route", AttributePolicy.enumeration(
                whiteBalanceRoutes));
        whiteBalanceBuilder.attribute("request_context",
                AttributePolicy.enumeration(
                        requestContexts));
        // Kelvin is bounded from 1,800 to 9,800 and tint from -50 to 50, both given as long
        // bounds.
        whiteBalanceBuilder.attribute("kelvin", AttributePolicy.range(
                1_800L, 9_800L));
        whiteBalanceBuilder.attribute("tint", AttributePolicy.range(-50L, 50L));
        whiteBalanceBuilder.attribute("requested_awb_state",
                AttributePolicy.enumeration(awbStates));
        whiteBalanceBuilder.attribute("snapshot_available", AttributePolicy.gate());
        whiteBalanceBuilder.attribute("cct_supported", AttributePolicy.gate());
        whiteBalanceBuilder.attribute("gains_layout", AttributePolicy.enumeration(
                gainsLayouts));
        whiteBalanceBuilder.attribute("preview_correction", AttributePolicy.gate());
        whiteBalanceBuilder.error("request_rejected");
        whiteBalanceEvent = new AbTestEvent(whiteBalanceBuilder);
    }

    /**
     * Gives the spelling used in cameraRoles: true yields back, false yields front.
     */
    public static String cameraRoleName(boolean backFacing) {
        return backFacing ? "back" : "front";
    }

    /**
     * Copies the arguments into a LinkedHashSet, so iteration keeps argument order and duplicates
     * collapse to one entry, then wraps the set read-only. Later writes to the varargs array do
     * not reach the set, and add or remove on the result throws UnsupportedOperationException.
     */
    public static Set<String> immutableSetOf(String... values) {
        return Collections.unmodifiableSet(
                new LinkedHashSet<>(Arrays.asList(values)));
    }

    /** Maps a free-form precapture status onto one of {@link #flashPrecaptureStatuses}. */
    public static String normalizeReasonCode(String value) {
        // Exact members pass through unchanged; otherwise substrings decide, with timeout tested
        // before repeating. For example, ae_trigger_timeout gives trigger_callback_timeout,
        // repeating_timeout gives convergence_timeout, repeating_ready_late gives repeating_ready,
        // repeating_error gives repeating_request_failed, and anything else gives other. value
        // must not be null, since contains is called on it.
        if (flashPrecaptureStatuses.contains(value)) {
            return value;
        }
        if (value.contains("timeout")) {
            return value.contains("trigger")
                    ? "trigger_callback_timeout"
                    : "convergence_timeout";
        }
        if (value.contains("repeating")) {
            return value.contains("ready")
                    ? "repeating_ready"
                    : "repeating_request_failed";
        }
        return "other";
    }

    /**
     * Each span field is paired with the int token after it, and a release method ends the span
     * only when its token argument equals that field. Tokens become -1 on release but start at 0,
     * so a release with token 0 before any span is stored matches, finds null and ends nothing.
     */
    public TraceSpan pendingCallback;
    public int pendingToken;
    public TraceSpan pendingFlashCallback;
    public int pendingFlashToken;
    public TraceSpan pendingStillCapture;
    public int stillCaptureToken;
    /**
     * The flash fields describe the current still capture: startStillCapture resets them,
     * applyFlashStatus overwrites them for the matching token, and buildFlashDiagnostics copies
     * them into its map.
     */
    public String flashRequestStrategy;
    public String flashRouteKind;
    public String flashPrecaptureStatus;

    public TraceSpan pendingRecoveryCallback;
    public int pendingRecoveryToken;

    public boolean reconfigurePending;

    public int generation;

    public final synchronized void startStillCapture(String state, int fov, boolean raw,
                                                     boolean dng) {
        // Any previous still-capture span is detached and cancelled rather than finished, so only
        // one still capture is tracked at a time.
        TraceSpan obsolete = pendingStillCapture;
        pendingStillCapture = null;
        stillCaptureToken = -1;
        if (obsolete != null) {
            obsolete.cancel();
        }
        // fov becomes the token that applyFlashStatus, failStillCapture and takeStillCapture must
        // present.
        stillCaptureToken = fov;
        flashRequestStrategy = "unknown";
        // The route kind depends on dng: dng false starts it as not_raw, while dng true gives
        // unknown until applyFlashStatus supplies a route.
        flashRouteKind = dng ? "unknown" : "not_raw";
        flashPrecaptureStatus = "not_required";
        // state, raw and dng go to the span's attribute supplier; the flash fields are not passed
        // here.
        pendingStillCapture = Tracer.start(
                stillCaptureEvent, new CameraInfoSupplier(state, raw, dng));
    }

    public final LinkedHashMap<String, Object> buildFlashDiagnostics(
            String fallbackCode, String reasonCode, boolean rawCarrier) {
        // LinkedHashMap keeps the keys in insertion order.
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("raw_carrier", rawCarrier);
        // An unlisted fallback code, for example processed_png, is reported as none.
        attributes.put("fallback_code", jpegFallbackCodes.contains(fallbackCode)
                ? fallbackCode
                : "none");
        // An empty reason becomes unknown, and a longer one keeps only its first 64 characters, so
        // an 80-character reason keeps characters 0 through 63.
        String terminalReason = reasonCode.isEmpty()
                ? "unknown" : reasonCode;
        if (terminalReason.length() > 64) {
            terminalReason = terminalReason.substring(0, 64);
        }
        attributes.put("reason_code", terminalReason);
        // The flash fields are read as startStillCapture and applyFlashStatus left them; they are
        // still null if no still capture was ever started.
        attributes.put("flash_request_strategy", flashRequestStrategy);
        attributes.put("flash_route_kind", flashRouteKind);
        attributes.put("flash_precapture_status", flashPrecaptureStatus);
        return attributes;
    }

    /**
     * Clears the preview callback span only for a matching token, then marks it failed with
     * errorCode; a non-matching token leaves the span in place.
     */
    public final synchronized void releasePendingCallback(int token, String errorCode) {
        TraceSpan obsolete = null;
        if (pendingToken == token) {
            obsolete = pendingCallback;
            pendingCallback = null;
            pendingToken = -1;
        }
        if (obsolete != null) {
            obsolete.fail(errorCode);
        }
    }

    /**
     * Same token check as releasePendingCallback, applied to the recovery span.
     */
    public final synchronized void releaseRecoveryCallback(int token, String errorCode) {
        TraceSpan obsolete = null;
        if (pendingRecoveryToken == token) {
            obsolete = pendingRecoveryCallback;
            pendingRecoveryCallback = null;
            pendingRecoveryToken = -1;
        }
        if (obsolete != null) {
            obsolete.fail(errorCode);
        }
    }

    /**
     * Unlike the other two release methods, this one finishes the flash span with reasonCode
     * instead of failing it, and errorCode travels in an EventAttributesSupplier.
     */
    public final synchronized void releaseFlashCallback(int token, String reasonCode, String errorCode) {
        TraceSpan obsolete = null;
        if (pendingFlashToken == token) {
            obsolete = pendingFlashCallback;
            pendingFlashCallback = null;
            pendingFlashToken = -1;
        }
        if (obsolete != null) {
            obsolete.finish(
                    reasonCode,
                    new EventAttributesSupplier(errorCode, 1)
            );
        }
    }

    public final synchronized void failStillCapture(int token, String reasonCode, String errorCode) {
        // takeStillCapture does the token check and clearing under this method's lock. The span is
        // then finished with reasonCode and a StatusSupplier that receives this instance along
        // with errorCode.
        TraceSpan obsolete = takeStillCapture(token);
        if (obsolete != null) {
            obsolete.finish(
                    reasonCode,
                    new StatusSupplier(this, errorCode, 2)
            );
        }
    }

    /**
     * Returns and detaches the still-capture span when token matches, else null. A second call
     * with the same token also gets null because the stored token is then -1. This method takes no
     * lock of its own.
     */
    public final TraceSpan takeStillCapture(int token) {
        if (stillCaptureToken != token) {
            return null;
        }
        TraceSpan obsolete = pendingStillCapture;
        pendingStillCapture = null;
        stillCaptureToken = -1;
        return obsolete;
    }

    public final synchronized void applyFlashStatus(int flashStatus, String currentStrategy,
                                                    String previousStrategy, String reconciliationStatus) {
        // Updates apply only to the capture still pending under the same token; after
        // takeStillCapture or a newer start they are dropped and the earlier values stay.
        if (stillCaptureToken != flashStatus || pendingStillCapture == null) {
            return;
        }
        // Values outside the sets fall back to unknown. previousStrategy is checked against
        // flashRouteKinds and stored as the route kind.
        flashRequestStrategy = flashRequestStrategies.contains(currentStrategy)
                ? currentStrategy : "unknown";
        flashRouteKind = flashRouteKinds.contains(previousStrategy)
                ? previousStrategy : "unknown";
        // After this line flashPrecaptureStatus holds a member of flashPrecaptureStatuses for any
        // non-null input.
        flashPrecaptureStatus = normalizeReasonCode(reconciliationStatus);
    }
}
