package app.camera3;

import analytics.sls.FlagHolder;
import analytics.sls.OwnerEpoch;
import analytics.sls.SlsUploader;

import app.multiframe.MertensBackend;

import java.util.concurrent.CompletableFuture;

/**
 * Last step of SlsUploader.flush once fresh credentials were asked for (posted by RetryCompletion):
 * unless a newer operation has advanced the sequence meanwhile, a successful fetch marks the control
 * state ACTIVE for the epoch read before the fetch, turns uploading on for that epoch and opens the
 * batch store for it; when that mark cannot be stored, uploading is turned on only if force is set.
 * The future completes with whether uploading is on.
 */
public final class LightingParams implements Runnable {
    public final SlsUploader manager;
    public final long expectedGeneration;
    public final CompletableFuture future;
    public final Boolean ok;
    public final boolean force;
    public final OwnerEpoch callback;

    public LightingParams(SlsUploader manager, long expectedGeneration, CompletableFuture future, Boolean ok,
            boolean force, OwnerEpoch callback) {
        this.manager = manager;
        this.expectedGeneration = expectedGeneration;
        this.future = future;
        this.ok = ok;
        this.force = force;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean enabled = false;
        synchronized (manager.lock) {
            // A null flag means the fetch failed.
            if (manager.sequenceCounter.get() == expectedGeneration && Boolean.TRUE.equals(ok)) {
                enabled = MertensBackend.Companion.saveControlState(callback.epoch, "ACTIVE") || force;
                if (enabled) {
                    synchronized (manager.state) {
                        manager.state.enabled = true;
                        manager.state.epoch = callback.epoch;
                    }
                    manager.batchStore.open(callback.epoch, System.currentTimeMillis());
                }
            }
        }
        future.complete(new FlagHolder(enabled));
        if (enabled) {
            manager.scheduleUpload(0L);
        }
    }
}
