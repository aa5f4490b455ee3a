/*
 * Feeds one callback value into PolaroidRelightActivity state, and the integer action picks how
 * the value is cast and handled. Boolean results from web calls clear the close, discard-dialog or
 * save flag only when they are false. Analytics snapshots are stored as-is for action 4 and for
 * any unknown action. Download progress is re-posted to the main thread. Each cast uses as, so a
 * value of the wrong type throws ClassCastException.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.R
import app.relight.DownloadProgress
import app.relight.RelightAnalyticsSnapshot
import app.util.ThreadPools
import app.util.ToastUtils
import org.json.JSONObject

class RelightCallback(
    private val activity: PolaroidRelightActivity,
    private val action: Int
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (action) {
            0 -> {
                val value = value as Boolean
                // A false result while the activity is still alive cancels the pending close,
                // refreshes the view and falls back to the back handler with the current dirty
                // flag.
                if (!value && !activity.isFinishing && !activity.isDestroyed) {
                    activity.closeRequested = false
                    activity.updateViewState()
                    activity.handleBack("web",activity.isDirty)
                }
            }
            1 -> {
                val value = value as Boolean
                if (!value) {
                    activity.discardDialogShown = false
                }
            }
            2 -> {
                // The dirty flag is passed only when the result is a JSONObject that has a dirty
                // key; any other value makes handleBack receive null.
                activity.handleBack("web",(value as? JSONObject)?.takeIf { it.has("dirty") }?.optBoolean("dirty"))
            }
            3 -> {
                val value = value as Boolean
                // A false dispatch result ends the save: the flag is cleared before
                // updateViewState so the view leaves its busy state, then the failure is reported
                // and shown as a toast.
                if (!value) {
                    activity.saveInProgress = false
                    activity.updateViewState()
                    activity.reportSaveResult("bridge_failed","save_bridge_dispatch_failed", false)
                    ToastUtils.showToast( activity,activity.getString(R.string.relight_save_failed), 0)
                }
            }
            4 -> {
                val value = value as RelightAnalyticsSnapshot
                activity.analyticsSnapshot = value
            }
            5 -> {
                val value = value as DownloadProgress
                // The activity update runs on the main thread instead of the thread that delivered
                // the progress.
                ThreadPools.postToMain(
                    Runnable {activity.onDownloadProgress(value)  }
                )
            }
            else -> {
                val value = value as RelightAnalyticsSnapshot
                activity.analyticsSnapshot = value
            }
        }
    }
}
