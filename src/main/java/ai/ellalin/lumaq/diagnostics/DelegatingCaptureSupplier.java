/*
 * Defers building stage attributes until get is called. It then forwards the stored mode,
 * pipeline, byte count, two counters and duration to MediaPipelineTelemetry.stageAttributes, with
 * the last flag set to false.
 */
package ai.ellalin.lumaq.diagnostics;

import java.util.function.Supplier;

public final class DelegatingCaptureSupplier implements Supplier {

    public final int kind;

    public final String mode;

    public final String pipeline;

    public final long inputBytes;

    public final int countA;

    public final int countB;

    public final long durationMs;

    public DelegatingCaptureSupplier(final String mode, final String pipeline, final long inputBytes, final int countA, final int countB, final long durationMs, final int kind) {
        this.kind = kind;
        this.mode = mode;
        this.pipeline = pipeline;
        this.inputBytes = inputBytes;
        this.countA = countA;
        this.countB = countB;
        this.durationMs = durationMs;
    }

    @Override
    public final Object get() {
        // Both branches make the same call, so the value of kind never changes the returned
        // attributes.
        switch (kind) {
            case 0:
                return MediaPipelineTelemetry.stageAttributes(mode, pipeline, inputBytes, countA, countB, durationMs, false);
            default:
                return MediaPipelineTelemetry.stageAttributes(mode, pipeline, inputBytes, countA, countB, durationMs, false);
        }
    }
}
