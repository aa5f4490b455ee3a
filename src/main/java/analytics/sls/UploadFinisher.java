/*
 * Forwards a confirmation flag to batch cleanup. When the stage finishes, a FileCleanupTask is
 * posted with the session, the earlier upload result and the retry flag.
 */
package analytics.sls;

import java.util.function.BiConsumer;

// Receives the confirmation flag and posts the batch's cleanup with the upload result.
public final class UploadFinisher implements BiConsumer {
    public final SlsUploader manager;
    public final UploadBatch session;
    public final UploadResult result;
    public final boolean retry;

    public UploadFinisher(final SlsUploader manager, final UploadBatch session,
                          final UploadResult result, final boolean retry) {
        this.manager = manager;
        this.session = session;
        this.result = result;
        this.retry = retry;
    }

    @Override
    public final void accept(final Object ok, final Object t) {
        // An exceptional stage arrives as a null ok, which FileCleanupTask treats like false by
        // clearing the pending batch. retry becomes its force flag.
        SlsUploader.postState(new FileCleanupTask(manager, session, (Boolean) ok, result, retry));
    }
}
