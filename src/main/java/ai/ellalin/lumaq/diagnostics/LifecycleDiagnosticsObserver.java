package ai.ellalin.lumaq.diagnostics;

import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.consent.ConsentGate;

import diagnostics.Tracer;

/**
 * Process lifecycle observer. On each foreground/background transition it records
 * the state on the diagnostics worker, emits a runtime-context lifecycle event and
 * the process summary. All failures are swallowed.
 */
public final class LifecycleDiagnosticsObserver implements DefaultLifecycleObserver {

    public final Context context;
    public final BinaryMessenger store;
    public final int pid;
    public final long launchHarness;
    public final RelightTaskRunner exitHook;

    /**
     * These are the store, pid and launch time that install also hands to DiagnosticTask, so
     * lifecycle records go to the same process state file.
     */
    public LifecycleDiagnosticsObserver(
            final Context context,
            final BinaryMessenger store,
            final int pid,
            final long launchHarness,
            final RelightTaskRunner exitHook) {
        this.context = context;
        this.store = store;
        this.pid = pid;
        this.launchHarness = launchHarness;
        this.exitHook = exitHook;
    }

    /**
     * Enter foreground: record the foreground state, emit a lifecycle event and
     * the process summary.
     */
    @Override
    public void onStart(final LifecycleOwner owner) {
        try {
            // Consent is read at every transition, so granting or withdrawing it takes effect at
            // the next start or stop.
            if (ConsentGate.consentGiven.get()) {
                // Queued, not run inline; when the worker queue is full this record is dropped
                // while the event below is still emitted.
                DiagnosticsRegistry.runOnWorker(new LifecycleEventRunnable(this, /* entering foreground */ 1));
                Tracer.emit(
                        DiagnosticsRegistry.APP_FOREGROUND_EVENT,
                        new AttributeSupplier(this, 1));
                DiagnosticsRegistry.reportQueueDepth();
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Enter background: record the background state, emit a lifecycle event and
     * the process summary, then run the exit hook.
     */
    @Override
    public void onStop(final LifecycleOwner owner) {
        try {
            if (ConsentGate.consentGiven.get()) {
                DiagnosticsRegistry.runOnWorker(new LifecycleEventRunnable(this, /* entering background */ 0));
                Tracer.emit(DiagnosticsRegistry.APP_BACKGROUND_EVENT, new AttributeSupplier(this, 0));
                DiagnosticsRegistry.reportQueueDepth();
                // Runs last and only with consent; if any earlier step throws, the catch below
                // skips the exit hook for this transition.
                this.exitHook.run();
            }

        } catch (Throwable e) {
        }
    }
}
