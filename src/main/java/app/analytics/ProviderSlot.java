/*
 * Per-provider work queue whose tasks drain hands to the slot's executor. The queue and the
 * draining flag are changed under the manager's lock.
 */
package app.analytics;

import app.album2.DeferredActionRunnable;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.concurrent.Executor;

/** Queues work for one provider and drains it on that provider's executor. */
public final class ProviderSlot {
    public final AnalyticsProvider provider;
    public final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    public final Executor executor;
    /**
     * True while a drain run is scheduled, so repeated drain calls do not schedule a second run.
     */
    public boolean draining;
    public volatile boolean ready;
    /**
     * Failure counts per result code, capped at 10000 by AnalyticsManager.reportFailure.
     */
    public final EnumMap<ResultCode, Integer> failures = new EnumMap<>(ResultCode.class);
    public InitResult lastResult = InitResult.SUCCESS;
    public final AnalyticsManager manager;

    public ProviderSlot(AnalyticsManager analyticsManager, AnalyticsProvider provider, Executor executor) {
        this.manager = analyticsManager;
        this.provider = provider;
        this.executor = executor;
    }

    public void drain() {
        synchronized (this.manager.lock) {
            // Nothing is scheduled when the queue is empty or a run is already pending.
            if (this.draining || this.queue.isEmpty()) {
                return;
            }
            this.draining = true;
        }
        try {
            this.executor.execute(new DeferredActionRunnable(this, 7));
        } catch (RuntimeException e) {
            // If the executor throws, the provider is stopped, queued work is dropped and the slot
            // is marked not ready. An UNEXPECTED_FAILURE is then counted.
            this.provider.onStop();
            synchronized (this.manager.lock) {
                this.queue.clear();
                this.draining = false;
                this.ready = false;
            }
            this.manager.reportFailure(this, new InitResult(ResultCode.UNEXPECTED_FAILURE));
        }
    }
}
