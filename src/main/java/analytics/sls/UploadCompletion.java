/*
 * Drives one upload batch in two stages of the same handler. A handler of nonzero kind takes the
 * credentials result, checks it and the batch epoch, then starts the upload request and registers
 * a kind-0 handler on the request's future. Kind 0 passes that request's outcome to
 * handleBatchResult.
 */
package analytics.sls;

import android.os.SystemClock;

import app.album2.DeferredActionRunnable;
import app.util.ThreadPools;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BiConsumer;

// Completion handler for an upload batch.
//   kind 0: settles the batch with the upload request's result.
//   other kinds: on a successful result, starts the upload request for the batch (80 s timeout).
public final class UploadCompletion implements BiConsumer
{
    public final int           kind;
    public final SlsUploader   uploader;
    public final UploadBatch   batch;
    public final boolean       force;

    public UploadCompletion(final SlsUploader uploader, final UploadBatch batch,
                            final boolean force, final int variant)
    {
        this.kind = variant;
        this.uploader = uploader;
        this.batch = batch;
        this.force = force;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void accept(Object arg0, Object arg1)
    {
        switch (kind) {
        case 0:
            {
                // A missing result settles the batch as failure 8.
                final UploadResult result = arg0 != null ? (UploadResult) arg0 : UploadResult.failure(8);
                this.uploader.handleBatchResult(this.batch, result, this.force);
                return;
            }
        default:
            {
                final SlsUploader uploader = this.uploader;
                final UploadBatch batch = this.batch;
                final boolean force = this.force;
                // A stage that failed with an exception delivers a null arg0, so the batch settles
                // as failure 5. A returned result with code 3 settles as failure 3.
                if (arg1 != null || arg0 == null || !((UploadResult) arg0).isSuccess()) {
                    uploader.handleBatchResult(batch, UploadResult.failure(
                            arg0 != null ? ((UploadResult) arg0).code : 5), force);
                } else if (!uploader.canUpload(batch.epoch)) {
                    // A batch whose epoch canUpload rejects settles as failure 10, and no request
                    // is started.
                    uploader.handleBatchResult(batch, UploadResult.failure(10), force);
                } else {
                    final ContractLoader client = uploader.stsClient;
                    final CachedCredentials credentials = (CachedCredentials) ((UploadResult) arg0).value;
                    final CompletableFuture f = new CompletableFuture();
                    // elapsedRealtime is monotonic, so wall-clock changes do not move the 80 s
                    // deadline. The timer below uses the same 80000 ms.
                    final long deadline = SystemClock.elapsedRealtime() + 80000L;
                    final AuthorizationStub requestTask = new AuthorizationStub(client, batch, f, deadline);
                    final UploadConnection taskState =
                            new UploadConnection(client, f, batch, deadline, credentials, requestTask);
                    // A DeferredActionRunnable holding f and 10 is scheduled to run once 80 s have
                    // passed.
                    final ScheduledFuture timeoutTask = ThreadPools.scheduleDelayed(
                            new DeferredActionRunnable(f, 10), 80000L);
                    // When f completes, this listener receives the timer handle and the connection
                    // state.
                    final CancelOnErrorConsumer doneListener = new CancelOnErrorConsumer(client, timeoutTask, taskState);
                    f.whenComplete(doneListener);
                    ThreadPools.postToMain(new androidx.media3.common.util.f_2(client, 25, f, taskState));
                    final CompletableFuture uploadFuture = f;
                    // uploadFuture is the same object as f. This kind-0 handler sends its outcome
                    // to handleBatchResult.
                    uploadFuture.whenComplete(new UploadCompletion(uploader, batch, force, 0));
                }
                return;
            }
        }
    }
}
