/*
 * Chains flush(false) after a successful result when clearOnSuccess is set. Otherwise the result
 * is wrapped unchanged in an already completed future.
 */
package analytics.sls;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

// After a successful result, runs flush(false) when asked to; otherwise passes the result on.
public final class RetryDecider implements Function {
    public final SlsUploader manager;
    public final boolean clearOnSuccess;

    public RetryDecider(final SlsUploader manager, final boolean clearOnSuccess) {
        this.manager = manager;
        this.clearOnSuccess = clearOnSuccess;
    }

    @Override
    public final Object apply(final Object send) {
        final CacheEntry result = (CacheEntry) send;
        final SlsUploader manager = this.manager;
        // A result with succeeded false, or clearOnSuccess false, comes back unchanged. Only
        // succeeded true together with clearOnSuccess true reaches flush(false).
        if (!result.succeeded || !clearOnSuccess) {
            return CompletableFuture.completedFuture(result);
        }
        return manager.flush(false);
    }
}
