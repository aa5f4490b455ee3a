/*
 * Runs one of two jobs chosen by mode: mode 0 checks for an update and posts any found to the main
 * thread, while other modes run the activity's pending action.
 */
package app.update

import ai.ellalin.lumaq.CameraCaptureActivity
import app.util.Logger
import app.util.ThreadPools

class CameraCaptureTask(private val activity: CameraCaptureActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
        try {
            // A failed check is logged and becomes null, so it acts like no update.
            val update = runCatching { findAvailableUpdate(activity.applicationContext) }
                .onFailure {
                    Logger.log(
                        5,
                        "InternalApkUpdateChecker",
                        "checkAfterStartup: update check failed.",
                        it
                    )
                }
                .getOrNull()
            if (update != null) {
                ThreadPools.postToMain(DispatchTask(activity, update, 0))
            }
        } finally {
            // Cleared in finally, even if posting throws.
            checkInProgress.set(false)
        }
    }
            else -> activity.runPendingAction()
        }
    }
}
