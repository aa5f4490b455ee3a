/*
 * Settles a clear under the uploader's lock, where the generation check decides whether anything
 * changes. Only a fully persisted clear drops the pending batch and resets the retry backoff. The
 * future is completed on every path, with false once the generation has moved on.
 */
package analytics.sls;

import app.multiframe.MertensBackend;
import app.prefs.SharedPrefsCache;

import java.util.concurrent.CompletableFuture;

// Finishes a clear: if still current, clears the batch store and, when requested, records the
// completion and resets the retry state, then completes the future with the outcome.
public final class ClearTask implements Runnable {
    public final SlsUploader manager;
    public final long expectedGeneration;
    public final CompletableFuture future;
    public final boolean clearRequested;
    public final Boolean completed;
    public final long clearTag;

    public ClearTask(final SlsUploader manager, final long expectedGeneration, final CompletableFuture future,
                     final boolean clearRequested, final Boolean completed, final long clearTag)
    {
        this.manager = manager;
        this.expectedGeneration = expectedGeneration;
        this.future = future;
        this.clearRequested = clearRequested;
        this.completed = completed; // nullable: null when the inner future completed exceptionally
        this.clearTag = clearTag;
    }

    @Override
    public final void run() {
        final SlsUploader manager = this.manager;
        final long expectedGeneration = this.expectedGeneration;
        final CompletableFuture future = this.future;
        final boolean clearRequested = this.clearRequested;
        final Boolean completed = this.completed;
        final long clearTag = this.clearTag;
        // Holding manager.lock keeps the generation check and the store and backoff changes
        // together. A clear started before the counter changed completes false below and leaves
        // the store alone.
        synchronized (manager.lock) {
            if (manager.sequenceCounter.get() == expectedGeneration) {
                // Because of the && short-circuit, batchStore.clear() runs only when the drain
                // reported TRUE. A null or FALSE completed leaves the store untouched.
                final boolean persistentCleared =
                        Boolean.TRUE.equals(completed) && manager.batchStore.clear().isSuccess();
                // The store is cleared even when clearRequested is false, but then nothing is
                // saved and the result is false. For example, completed TRUE, a successful clear
                // and clearRequested false give persistedCleared false and a count of 4.
                final boolean persistedCleared = clearRequested && persistentCleared &&
                        MertensBackend.saveControlState(clearTag, "CLEAR_COMPLETE");
                if (persistedCleared) {
                    manager.pendingBatch = null;
                    final RetryState backoff = manager.backoff;
                    backoff.attempt = 0;
                    backoff.nextRetryMillis = 0L;
                    // Empties the saved retry entry so the stored value matches the reset backoff.
                    SharedPrefsCache.putStringAndCommit("analytics.sls", "retry", "");
                }
                manager.logger.recordCount(!persistedCleared ? 4 : 0, "clear");
                future.complete(new CacheEntry(persistedCleared));
                return;
            }
            future.complete(new CacheEntry(false));
        }
    }
}
