package analytics.sls;

import app.prefs.SharedPrefsCache;

import java.io.File;
import java.io.IOException;
import java.util.List;

// Settles the pending batch after its upload: on success deletes the batch's files and schedules
// the next upload, otherwise deletes the batch file and schedules a retry.
public final class FileCleanupTask implements Runnable
{
    public final SlsUploader manager;
    public final UploadBatch session;  // session being resolved
    public final Boolean success;      // nullable
    public final UploadResult result;
    public final boolean force;

    public FileCleanupTask(final SlsUploader manager, final UploadBatch session,
                           final Boolean success, final UploadResult result, final boolean force) {
        this.manager = manager;
        this.session = session;
        this.success = success;
        this.result = result;
        this.force = force;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        final int code = result.code;
        final SlsUploader manager = this.manager;
        final DiskCache store = manager.batchStore;
        UploadResult deleteResult = null;
        // A task for a batch that is no longer pending does nothing.
        if (manager.pendingBatch != session) {
            return;
        }
        final long epoch = session.epoch;
        final File file = session.file;
        // If the epoch may no longer upload, the task leaves both the pending batch and the files
        // unchanged.
        if (!manager.canUpload(epoch)) {
            return;
        }
        if (!Boolean.TRUE.equals(success)) {
            // Not confirmed: drop the pending batch.
            manager.clearPending();
            return;
        }
        if (code == 7 && !force) {
            // Code 7 goes through refreshCredentials unless forced.
            manager.refreshCredentials(session, true);
            return;
        }
        // Only a successful upload tries to delete the record files.
        if (result.isSuccess()) {
            // Only the pinned batch of the current store version deletes its files.
            if (session == store.pinned && session.epoch == store.version) {
                try {
                    // Each record is deleted and its entry dropped before the batch file is
                    // deleted. An IOException partway through leaves the earlier deletions in
                    // place and yields failure 4.
                    for (final File item : (List<File>) session.records) {
                        DiskCache.deleteFile(item);
                        store.entriesByFile.remove(item);
                    }
                    DiskCache.deleteFile(file);
                    store.pinned = null;
                    deleteResult = UploadResult.success(null);
                } catch (IOException alreadyReported) {
                    deleteResult = UploadResult.failure(4);
                }
            } else {
                deleteResult = UploadResult.failure(10);
            }
        }
        // deleteResult is null whenever the upload result carried an error code.
        if (deleteResult != null && deleteResult.isSuccess()) {
            manager.pendingBatch = null; // committed
            final RetryState backoff = manager.backoff;
            backoff.attempt = 0;
            backoff.nextRetryMillis = 0L;
            SharedPrefsCache.putStringAndCommit("analytics.sls", "retry", "");
            manager.logger.recordCount(0, "upload");
            manager.scheduleUpload(0L);
            return;
        }
        // Only the pinned batch deletes its file.
        if (session != store.pinned) {
            deleteResult = UploadResult.failure(10);
        } else {
            try {
                DiskCache.deleteFile(file);
                store.pinned = null;
                deleteResult = UploadResult.success(null);
            } catch (IOException alreadyReported) {
                deleteResult = UploadResult.failure(4);
            }
        }
        // If the deletion fails, the pending batch is dropped and no retry is scheduled.
        if (!deleteResult.isSuccess()) {
            manager.clearPending();
            return;
        }
        manager.pendingBatch = null;
        // A zero code is retried as code 4.
        manager.scheduleRetry(code == 0 ? 4 : code);
    }
}
