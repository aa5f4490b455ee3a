package ai.ellalin.lumaq.diagnostics;

/**
 * Records the foreground/background state in the process state store; runs on
 * the diagnostics worker.
 */
public final class LifecycleEventRunnable implements Runnable {

    public final int arm;
    public final LifecycleDiagnosticsObserver observer;

    public LifecycleEventRunnable(LifecycleDiagnosticsObserver observer, int arm) {
        this.arm = arm;
        this.observer = observer;
    }

    @Override
    public final void run() {
        // arm 0 records "background"; every other value records "foreground". This write runs on
        // the worker, so it can land after the event emitted by the same callback.
        this.observer.store.recordState(this.observer.pid,
                /* entering background */
                (arm == 0) ? "background"
                        :
                        /* entering foreground */
                        "foreground",
                this.observer.launchHarness);
    }
}
