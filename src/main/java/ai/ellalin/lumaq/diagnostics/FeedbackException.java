/*
 * Builds the attribute map of a failed post-capture stage on demand, in insertion order, so
 * stage_id comes before elapsed_ms.
 */
package ai.ellalin.lumaq.diagnostics;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

/** Attributes of a failed post-capture stage: the stage and the time spent until it failed. */
public final class FeedbackException implements Supplier {
    public final String stageId;
    public final String failedOperation;
    public final long elapsedMs;

    public FeedbackException(String stageId, String failedOperation, long elapsedMs) {
        this.stageId = stageId;
        this.failedOperation = failedOperation;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public Object get() {
        LinkedHashMap<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("stage_id", stageId);
        // Clamped to 0..MAX_DURATION_MS: an elapsed time of -5 becomes 0, and one above the cap
        // becomes the cap.
        attrs.put("elapsed_ms", Math.max(0L, Math.min(MediaPipelineTelemetry.MAX_DURATION_MS, elapsedMs)));
        return attrs;
    }
}
