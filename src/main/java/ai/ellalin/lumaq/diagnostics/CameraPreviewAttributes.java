/*
 * Captures the settings of one camera preview and turns them on demand into the attribute map of
 * the preview schema, with ids passed through CameraPreviewTelemetry.sanitizeId.
 */
package ai.ellalin.lumaq.diagnostics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Deferred camera preview attributes. */
public final class CameraPreviewAttributes implements Supplier<Map<String, Object>> {
    public final boolean backCamera;
    public final String modeId;
    public final String previewLutId;
    public final boolean preservePreviousFrame;
    public final boolean highlightRecoveryEnabled;

    public CameraPreviewAttributes(
            String modeId,
            String previewLutId,
            boolean backCamera,
            boolean preservePreviousFrame,
            boolean highlightRecoveryEnabled) {
        this.backCamera = backCamera;
        this.modeId = modeId;
        this.previewLutId = previewLutId;
        this.preservePreviousFrame = preservePreviousFrame;
        this.highlightRecoveryEnabled = highlightRecoveryEnabled;
    }

    @Override
    public Map<String, Object> get() {
        // LinkedHashMap keeps the keys in insertion order.
        Map<String, Object> attributes = new LinkedHashMap<>();
        // Only the two values in the schema's camera_role set are produced.
        attributes.put("camera_role", backCamera ? "back" : "front");
        // An id longer than the key limit is cut, and one with a disallowed character becomes
        // "unknown".
        attributes.put("mode_id", CameraPreviewTelemetry.sanitizeId(modeId));
        attributes.put("preview_lut_id", CameraPreviewTelemetry.sanitizeId(previewLutId));
        attributes.put("preserve_previous_frame", preservePreviousFrame);
        attributes.put("highlight_recovery_enabled", highlightRecoveryEnabled);
        // Fixed to "none", so this supplier never reports a fallback.
        attributes.put("fallback_code", "none");
        return attributes;
    }
}
