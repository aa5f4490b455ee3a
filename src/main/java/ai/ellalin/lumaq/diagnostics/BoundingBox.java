/*
 * Builds the attribute map for the capture_output stage only when get is called. Mode and pipeline
 * ids go through MediaPipelineTelemetry.sanitizeKey, the input kind is copied as is, and the key
 * order follows insertion.
 */
package ai.ellalin.lumaq.diagnostics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class BoundingBox implements Supplier {

    public final String modeId;

    public final String pipelineId;

    public final String inputKind;

    public final long inputBytes;

    public BoundingBox(final long inputBytes, final String modeId, final String pipelineId, final String inputKind) {
        this.modeId = modeId;
        this.pipelineId = pipelineId;
        this.inputKind = inputKind;
        this.inputBytes = inputBytes;
    }

    @Override
    public final Object get() {
        Map out = new LinkedHashMap<>();
        out.put("stage_id", "capture_output");
        out.put("mode_id", MediaPipelineTelemetry.sanitizeKey(this.modeId));
        out.put("pipeline_id", MediaPipelineTelemetry.sanitizeKey(this.pipelineId));
        out.put("input_kind", this.inputKind);
        // Clamps the byte count to 0..268435456: -5 becomes 0 and 300000000 becomes 268435456.
        out.put("input_bytes", Math.max(0L, Math.min(268435456L, this.inputBytes)));
        return out;
    }
}
