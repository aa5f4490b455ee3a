/*
 * Hands a drain's outcome to the uploader's posted-task path. When the drain's stage finishes, a
 * ClearTask with the same generation, future and flags is posted with SlsUploader.postState, and
 * the batch store is only changed inside that task.
 */
package analytics.sls;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

// Posts a ClearTask with the drain's result flag to the uploader.
public final class ClearCompletion implements BiConsumer {
    public final SlsUploader manager;
    public final long expectedGeneration;
    public final CompletableFuture future;
    public final boolean force;
    public final long timeout;

    public ClearCompletion(final SlsUploader manager, final long expectedGeneration, final CompletableFuture future,
                           final boolean force, final long timeout) {
        this.manager = manager;
        this.expectedGeneration = expectedGeneration;
        this.future = future;
        this.force = force;
        this.timeout = timeout;
    }

    @Override
    public final void accept(final Object completed, final Object t) {
        // The timeout field becomes ClearTask's clearTag. An exceptional drain arrives as a null
        // completed, which ClearTask treats as not drained.
        SlsUploader.postState(new ClearTask(manager, expectedGeneration, future, force, (Boolean) completed, timeout));
    }
}
