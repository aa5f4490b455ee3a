/*
 * Runnable that passes a provider's id and step result to the manager's event sink through
 * onComplete, whether the step succeeded or failed.
 */
package app.analytics;

public final class ResultDispatch implements Runnable {
    public final int kind;
    public final AnalyticsManager manager;
    public final ProviderSlot slot;
    public final InitResult result;

    public ResultDispatch(AnalyticsManager manager, ProviderSlot slot, InitResult result, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.slot = slot;
        this.result = result;
    }

    @Override
    public void run() {
        this.manager.eventSink.onComplete(this.slot.provider.provider(), this.result);
    }
}
