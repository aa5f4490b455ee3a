package diagnostics;

import android.content.Context;

import ai.ellalin.lumaq.diagnostics.DiagnosticThreadFactory;
import ai.ellalin.lumaq.diagnostics.SnapshotFile;
import ai.ellalin.lumaq.diagnostics.UploadLease;

import app.camera.PhotoCaptureState;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Records declared diagnostic events into the local DiagnosticStore. Attributes come from
 * suppliers; each value is checked against the event's declared constraint and dropped when it
 * does not fit. Writes run on one background thread; nothing is written before install.
 */
public final class Tracer {
    /**
     * Health counters, in CaptureStats order: events enqueued (jpegBytes), queue dropped
     * (rawBytes), storage write failed (previewBytes), attribute supplier failed (rawPayloads),
     * attribute rejected (rawExtras), duplicate terminal (previewPayloads), snapshot failed
     * (previewExtras), snapshot line rejected (metadata).
     */
    public static final PhotoCaptureState captureState = new PhotoCaptureState();
    public static final Bridge bridge = new Bridge();

    private Tracer() {
    }

    /** The write thread and the store it writes to. */
    public static final class Bridge {
        public final ThreadPoolExecutor executor;
        public volatile DiagnosticStore store;

        Bridge() {
            executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(256), new DiagnosticThreadFactory(5));
            executor.allowCoreThreadTimeOut(true);
        }
    }

    /** Opens the store under the app cache; later calls do nothing. */
    public static synchronized void install(Context context) {
        if (bridge.store == null) {
            Context app = context.getApplicationContext();
            bridge.store = new DiagnosticStore(app, new CameraErrorHandler(app));
        }
    }

    public static TraceSpan begin(AbTestEvent event) {
        return new TraceSpan(event, null);
    }

    public static TraceSpan begin(AbTestEvent event, Supplier<?> attributes) {
        return new TraceSpan(event, attributes);
    }

    public static TraceSpan start(AbTestEvent event) {
        return begin(event, null);
    }

    public static TraceSpan start(AbTestEvent event, Supplier<?> attributes) {
        return begin(event, attributes);
    }

    public static TraceSpan startWith(AbTestEvent event, Supplier<?> attributes) {
        return begin(event, attributes);
    }

    public static TraceSpan startSpan(AbTestEvent event, Supplier<?> attributes) {
        return begin(event, attributes);
    }

    public static TraceSpan beginWithAttributes(AbTestEvent event, Supplier<?> attributes) {
        return begin(event, attributes);
    }

    public static TraceSpan trace(AbTestEvent event, Supplier<?> attributes) {
        return begin(event, attributes);
    }

    public static TraceSpan event(AbTestEvent event, Supplier<?> attributes) {
        return begin(event, attributes);
    }

    public static TraceSpan create(AbTestEvent event, Supplier<?> attributes) {
        return begin(event, attributes);
    }

    /** Records a completed event at once. */
    public static void emit(AbTestEvent event, Supplier<?> attributes) {
        enqueue(event, UUID.randomUUID().toString(), "success", null, 0L, 0, resolve(event, attributes, null));
    }

    public static void record(AbTestEvent event, Supplier<?> attributes) {
        emit(event, attributes);
    }

    public static void log(AbTestEvent event, Supplier<?> attributes) {
        emit(event, attributes);
    }

    static void write(TraceSpan span, String state, String errorCode, int retryIndex, Supplier<?> attributes) {
        Map<String, Object> values = resolve(span.spec, attributes, resolve(span.spec, span.initialAttributes, null));
        // A code the event does not declare is reported as "unexpected_error".
        if (errorCode != null && !span.spec.errorTypes.contains(errorCode)) {
            errorCode = "unexpected_error";
        }
        long durationMs = (System.nanoTime() - span.startNanos) / 1_000_000L;
        enqueue(span.spec, span.traceId, state, errorCode, durationMs, retryIndex, values);
    }

    /**
     * Adds the supplied attributes that the event declares and that fit their constraints. A
     * supplier may give a map, or the single value of an event with one attribute.
     */
    static Map<String, Object> resolve(AbTestEvent event, Supplier<?> supplier, Map<String, Object> into) {
        Map<String, Object> out = into == null ? new LinkedHashMap<>() : into;
        if (supplier == null) {
            return out;
        }
        Object supplied;
        try {
            supplied = supplier.get();
        } catch (Throwable e) {
            PhotoCaptureState.bumpCounter(captureState.rawPayloads);
            return out;
        }
        Map<?, ?> map;
        if (supplied instanceof Map) {
            map = (Map<?, ?>) supplied;
        } else if (supplied != null && event.attributes.size() == 1) {
            map = Collections.singletonMap(event.attributes.keySet().iterator().next(),
                    String.valueOf(supplied).toLowerCase(Locale.ROOT));
        } else {
            if (supplied != null) {
                PhotoCaptureState.bumpCounter(captureState.rawExtras);
            }
            return out;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            TraceAttributes constraint = event.attributes.get(entry.getKey());
            Object value = constraint == null || entry.getValue() == null ? null : constraint.accept(entry.getValue());
            if (value == null) {
                PhotoCaptureState.bumpCounter(captureState.rawExtras);
            } else {
                out.put((String) entry.getKey(), value);
            }
        }
        return out;
    }

    static void enqueue(AbTestEvent event, String traceId, String state, String errorCode, long durationMs,
                        int retryIndex, Map<String, Object> attributes) {
        DiagnosticStore store = bridge.store;
        if (store == null) {
            PhotoCaptureState.bumpCounter(captureState.rawBytes);
            return;
        }
        Instant now = Instant.now();
        try {
            bridge.executor.execute(() -> {
                if (!store.appendEvent(event, traceId, state, errorCode, durationMs, retryIndex, attributes, now)) {
                    PhotoCaptureState.bumpCounter(captureState.previewBytes);
                }
            });
            PhotoCaptureState.bumpCounter(captureState.jpegBytes);
        } catch (RejectedExecutionException e) {
            PhotoCaptureState.bumpCounter(captureState.rawBytes);
        }
    }

    /** Builds an upload snapshot of the events past the stored cursor, or null when there is none. */
    public static UploadLease acquireLease() {
        DiagnosticStore store = bridge.store;
        if (store == null) {
            return null;
        }
        try {
            SnapshotFile snapshot = store.buildSnapshot(Instant.now(), store.loadUploadState());
            return snapshot == null ? null : new UploadLease(snapshot);
        } catch (Throwable e) {
            PhotoCaptureState.bumpCounter(captureState.previewExtras);
            return null;
        }
    }

    /** Moves the upload cursor past the events of an uploaded snapshot. */
    public static void complete(UploadLease lease) throws java.io.IOException {
        bridge.store.markSnapshotUploaded(lease.snapshot, Instant.now());
    }
}
