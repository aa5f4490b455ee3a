/*
 * Runs the first step of a clear: the retry slot is emptied before the drain starts, and the
 * clear's future and flags travel unchanged to ClearCompletion.
 */
package analytics.sls;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;

// Cancels any scheduled retry, then drains the loader and finishes the clear in ClearCompletion.
public final class DelayedClearTask implements Runnable
{
    public final SlsUploader       manager;
    public final long              delay;
    public final CompletableFuture future;
    public final boolean           force;
    public final long              timeout;

    public DelayedClearTask(final SlsUploader manager, final long delay, final CompletableFuture future,
                            final boolean force, final long timeout) {
        this.manager = manager;
        this.delay   = delay;
        this.future  = future;
        this.force   = force;
        this.timeout = timeout;
    }

    @Override
    public final void run() {
        final SlsUploader manager = this.manager;
        final Future task = manager.retryTask;
        if (task != null) {
            // cancel(false) stops a retry that has not started but does not interrupt one already
            // running. The slot is then nulled so later code sees no retry scheduled.
            task.cancel(false);
            manager.retryTask = null;
        }
        ((CompletionStage) manager.stsClient.drainAnalytics(Long.MAX_VALUE)).whenComplete(new ClearCompletion(manager, delay, future, force, timeout));
    }
}
