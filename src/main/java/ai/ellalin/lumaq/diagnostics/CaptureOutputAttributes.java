/*
 * Builds attributes lazily in one of two shapes chosen by kind: a capture_output stage map with
 * sanitized mode and pipeline keys, or an experiment and variant pair.
 */
package ai.ellalin.lumaq.diagnostics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/** Deferred attributes for a capture output stage (kind 0) or an experiment assignment (other kinds). */
public final class CaptureOutputAttributes implements Supplier<Map<String, Object>> {
    public final int kind;
    public final String primaryId;
    public final String secondaryId;

    /**
     * modeId is stored as primaryId and pipelineId as secondaryId; for non-zero kinds they are
     * read as experiment and variant.
     */
    public CaptureOutputAttributes(final String modeId, final String pipelineId, final int kind) {
        this.kind = kind;
        this.primaryId = modeId;
        this.secondaryId = pipelineId;
    }

    @Override
    public Map<String, Object> get() {
        switch (kind) {
            case 0: {
                final Map<String, Object> attributes = new LinkedHashMap<>();
                attributes.put("stage_id", "capture_output");
                // sanitizeKey turns null or empty ids into "none".
                attributes.put("mode_id", MediaPipelineTelemetry.sanitizeKey(primaryId));
                attributes.put("pipeline_id", MediaPipelineTelemetry.sanitizeKey(secondaryId));
                return attributes;
            }
            default:
                // The experiment id is passed unsanitized, and a null variant becomes "auto".
                return MapsKt.mapOf(
                        TuplesKt.to("experiment", primaryId),
                        TuplesKt.to("variant", secondaryId != null ? secondaryId : "auto"));
        }
    }
}
