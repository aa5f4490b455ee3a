package app.analytics;

import analytics.sls.SlsUploader;

import java.util.concurrent.Future;

/**
 * Runs one step of the upload lifecycle on an SlsUploader, chosen by kind. Kind 0 posts a kind 3
 * task through postState. Kind 1 enables uploads and schedules one in 5000 ms. Kind 2 clears the
 * retry handle and tries an upload. Any other kind disables uploads, cancels a pending retry, and
 * tries a last upload when no batch is pending.
 */
public final class SessionTimerTask implements Runnable {

    public final int kind;


    public final SlsUploader uploader;

    public SessionTimerTask(final SlsUploader reportDoneResetManager, final int i) {
        super();
        this.kind = i;
        this.uploader = reportDoneResetManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final SlsUploader reportDoneResetManager = uploader;
                SlsUploader.postState(new SessionTimerTask(reportDoneResetManager, 3));
                return;
            }
            case 1: {
                final SlsUploader reportDoneResetManager = uploader;
                reportDoneResetManager.enabled = true;
                reportDoneResetManager.scheduleUpload(5000L);
                return;
            }
            case 2: {
                final SlsUploader reportDoneResetManager2 = uploader;
                // The retry handle is cleared before tryUpload, so the upload attempt sees no
                // retry scheduled.
                reportDoneResetManager2.retryTask = null;
                reportDoneResetManager2.tryUpload();
                return;
            }
            default: {
                final SlsUploader reportDoneResetManager4 = uploader;
                reportDoneResetManager4.enabled = false;
                final Future future = reportDoneResetManager4.retryTask;
                if (future != null) {
                    // cancel(false) stops a retry that has not started but does not interrupt one
                    // already running.
                    future.cancel(false);
                    reportDoneResetManager4.retryTask = null;
                }
                // A final upload is tried only when no batch is already pending.
                if (reportDoneResetManager4.pendingBatch == null) {
                    reportDoneResetManager4.tryUpload();
                }
            }
        }
    }
}
