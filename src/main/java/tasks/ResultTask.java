package tasks;

import app.analytics.AnalyticsManager;
import app.analytics.InitResult;
import app.analytics.ProviderId;

/** Hands a rejected QT token verification to the manager's listener as a QT failure. */
public final class ResultTask implements Runnable {
    public final int kind;
    public final AnalyticsManager manager;
    public final InitResult result;

    public ResultTask(AnalyticsManager manager, InitResult result, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.result = result;
    }

    @Override
    public void run() {
        this.manager.eventSink.onFailed(ProviderId.QT, this.result);
    }
}
