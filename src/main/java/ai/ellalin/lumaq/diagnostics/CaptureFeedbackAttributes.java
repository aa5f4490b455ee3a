package ai.ellalin.lumaq.diagnostics;

import java.util.function.Supplier;

/**
 * Attributes of a completed post-capture stage; a non-null fallback code marks that a fallback
 * was used. kind 0 is a standalone record, 1 a stage recorded on its span.
 */
public final class CaptureFeedbackAttributes implements Supplier {
    public final String stageId;
    public final String fallbackCode;
    public final long elapsedMs;
    public final int width;
    public final int height;
    public final long outputBytes;
    public final int kind;

    public CaptureFeedbackAttributes(String stageId, String fallbackCode, long elapsedMs, int width, int height,
                                     long outputBytes, int kind) {
        this.stageId = stageId;
        this.fallbackCode = fallbackCode;
        this.elapsedMs = elapsedMs;
        this.width = width;
        this.height = height;
        this.outputBytes = outputBytes;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return MediaPipelineTelemetry.stageAttributes(stageId, null, elapsedMs, width, height, outputBytes,
                fallbackCode != null);
    }
}
