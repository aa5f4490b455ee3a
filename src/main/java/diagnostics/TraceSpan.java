/*
 * Tracks one run of a declared event and hands each record to Tracer.write with the span's trace
 * id and elapsed time. The many success, failure and cancel methods all funnel into end(state,
 * errorCode, attributes), whose ended flag lets only one terminal record through; retry writes
 * without closing the span. Tracer.write resolves the initial attributes again at every write and
 * merges the call's own attributes over them.
 */
package diagnostics;

import app.camera.PhotoCaptureState;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * One traced operation of a declared event. Only its first terminal call (success, failure,
 * cancel) is recorded; later ones are counted as duplicates. A retry is recorded and leaves the
 * span open.
 */
public final class TraceSpan {
    public final AbTestEvent spec;
    /**
     * This id is shared by every retry and terminal record of this span, so they can be joined;
     * Tracer.emit instead uses a fresh id per event.
     */
    public final String traceId = UUID.randomUUID().toString();
    /**
     * Uses a monotonic clock, so the duration that Tracer.write derives is not shifted by
     * wall-clock changes; for example, 2,500,000 ns elapsed yields 2 ms.
     */
    public final long startNanos = System.nanoTime();
    public final Supplier<?> initialAttributes;
    public final AtomicBoolean ended = new AtomicBoolean(false);

    public TraceSpan(AbTestEvent spec, Supplier<?> initialAttributes) {
        this.spec = spec;
        this.initialAttributes = initialAttributes;
    }

    public void end(String state, String errorCode, Supplier<?> attributes) {
        // compareAndSet lets exactly one caller win, even when threads race. Every loser bumps
        // previewPayloads, the counter that Tracer lists as duplicate terminal.
        if (!ended.compareAndSet(false, true)) {
            PhotoCaptureState.bumpCounter(Tracer.captureState.previewPayloads);
            return;
        }
        Tracer.write(this, state, errorCode, 0, attributes);
    }

    public void retry(int attempt, String errorCode) {
        // Only reads the flag, so a retry never closes the span. A retry after the end is counted
        // as a duplicate rather than written.
        if (ended.get()) {
            PhotoCaptureState.bumpCounter(Tracer.captureState.previewPayloads);
            return;
        }
        Tracer.write(this, "retry", errorCode, attempt, null);
    }

    public void recordCount(int attempt, String errorCode) {
        retry(attempt, errorCode);
    }

    public void succeed() {
        end("success", null, null);
    }

    public void succeed(Supplier<?> attributes) {
        end("success", null, attributes);
    }

    public void succeedWith(Supplier<?> attributes) {
        end("success", null, attributes);
    }

    public void complete() {
        end("success", null, null);
    }

    public void complete(Supplier<?> attributes) {
        end("success", null, attributes);
    }

    public void finish() {
        end("success", null, null);
    }

    public void finish(Supplier<?> attributes) {
        end("success", null, attributes);
    }

    public void end() {
        end("success", null, null);
    }

    public void end(Supplier<?> attributes) {
        end("success", null, attributes);
    }

    public void endWith(Supplier<?> attributes) {
        end("success", null, attributes);
    }

    public void record(Supplier<?> attributes) {
        end("success", null, attributes);
    }

    public void fail(String errorCode) {
        end("failure", errorCode, null);
    }

    /** The push registration callback's names (reporting.StatusReporter). */
    public void reportFailure(String errorCode) {
        end("failure", errorCode, null);
    }

    public void reportSuccess() {
        end("success", null, null);
    }

    public void fail(String errorCode, Supplier<?> attributes) {
        end("failure", errorCode, attributes);
    }

    /** A failure of another kind than "failure", e.g. "timeout". */
    public void fail(String kind, String errorCode, Supplier<?> attributes) {
        // kind is written as the event state without any check, so any string, such as "timeout",
        // becomes the state.
        end(kind, errorCode, attributes);
    }

    public void unavailable(String errorCode, Supplier<?> attributes) {
        end("failure", errorCode, attributes);
    }

    /**
     * Unlike finish() and finish(attributes), this two-argument finish records a failure.
     */
    public void finish(String errorCode, Supplier<?> attributes) {
        end("failure", errorCode, attributes);
    }

    public void failWith(String errorCode, Supplier<?> attributes) {
        end("failure", errorCode, attributes);
    }

    public void recordFailure(String errorCode, Supplier<?> attributes) {
        end("failure", errorCode, attributes);
    }

    /**
     * end(String) records a failure, while end(Supplier) records a success; a bare null argument
     * is ambiguous between them and does not compile in Java.
     */
    public void end(String errorCode) {
        end("failure", errorCode, null);
    }

    public void endWithReason(String errorCode) {
        end("failure", errorCode, null);
    }

    public void emit(String errorCode) {
        end("failure", errorCode, null);
    }

    public void record(String errorCode) {
        end("failure", errorCode, null);
    }

    public void endWithError() {
        // Passes a null code, so Tracer.write skips the unexpected_error mapping and the failure
        // carries no code.
        end("failure", null, null);
    }

    public void cancel() {
        end("cancel", null, null);
    }

    public void cancel(Supplier<?> attributes) {
        end("cancel", null, attributes);
    }
}
