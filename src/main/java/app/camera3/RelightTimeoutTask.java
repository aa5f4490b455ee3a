/*
 * Runs a delayed action on PolaroidRelightActivity: mode 0 pauses relight, and any other mode
 * closes the screen once a save has finished.
 */
package app.camera3;

import ai.ellalin.lumaq.PolaroidRelightActivity;

import app.util.Logger;

import java.lang.ref.WeakReference;

public final class RelightTimeoutTask implements Runnable {
    public final int mode;
    public final PolaroidRelightActivity activity;

    public RelightTimeoutTask(PolaroidRelightActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    PolaroidRelightActivity activity = this.activity;
                    WeakReference reference = PolaroidRelightActivity.activeInstance;
                    activity.pauseRelight();
                    return;
                }
            default:
                {
                    PolaroidRelightActivity activity = this.activity;
                    // Closes only when the native save is marked complete and the activity is
                    // neither finishing nor destroyed; otherwise the timeout does nothing and the
                    // activity stays open.
                    if (activity.saveCompleted && !activity.isFinishing() && !activity.isDestroyed()) {
                        Logger.warn("PolaroidRelight",
                                "RelightWebClient saveFinished timeout; closing after verified native save");
                        activity.closeAfterSave();
                    }
                    return;
                }
        }
    }
}
