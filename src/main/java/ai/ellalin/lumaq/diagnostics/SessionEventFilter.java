package ai.ellalin.lumaq.diagnostics;

/**
 * Decides which capture session lifecycle callbacks are logged, one instance per session. An
 * event repeated with the same detail as the one before it (onReady, onActive and
 * onCaptureQueueEmpty fire again for every request) is dropped.
 */
public final class SessionEventFilter {
    public int lastEvent;
    public String lastDetail;

    public SessionEventFilter() {
    }

    public synchronized boolean shouldLog(int event, String detail) {
        boolean repeat = event == lastEvent && detail.equals(lastDetail);
        lastEvent = event;
        lastDetail = detail;
        return !repeat;
    }
}
