/*
 * Forwards a stage's result to a LightingParams task posted with SlsUploader.postState. The task
 * keeps the generation, future, force flag and OwnerEpoch captured when the stage was set up.
 */
package analytics.sls;

import app.camera3.LightingParams;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

// Posts the follow-up task with the received flag to the uploader.
public final class RetryCompletion implements BiConsumer {
    public final SlsUploader manager;
    public final long expectedGeneration;
    public final CompletableFuture future;
    public final boolean force;
    public final OwnerEpoch callback;

    public RetryCompletion(final SlsUploader manager, final long expectedGeneration, final CompletableFuture future,
                           final boolean force, final OwnerEpoch callback) {
        this.manager = manager;
        this.expectedGeneration = expectedGeneration;
        this.future = future;
        this.force = force;
        this.callback = callback;
    }

    @Override
    public final void accept(final Object ok, final Object t) {
        // The result is cast to Boolean, so an exceptional completion passes null and the
        // throwable is dropped. ok goes in before force here.
        SlsUploader.postState(new LightingParams(manager, expectedGeneration, future, (Boolean) ok, force, callback));
    }
}
