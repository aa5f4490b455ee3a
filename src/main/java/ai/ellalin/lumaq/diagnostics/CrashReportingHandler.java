package ai.ellalin.lumaq.diagnostics;

import diagnostics.Tracer;

/**
 * Records an uncaught exception (MapSupplier kind 0: class, thread role, app frames) and then
 * hands it to the handler that was installed before.
 */
public final class CrashReportingHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previous;

    public CrashReportingHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            Tracer.begin(DiagnosticsRegistry.UNCAUGHT_EXCEPTION_EVENT)
                    .fail("uncaught_exception", new MapSupplier(error, thread, 0));
        } catch (Throwable ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
