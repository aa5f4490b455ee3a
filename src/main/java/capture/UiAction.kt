package capture

import ai.ellalin.lumaq.R
import android.app.Activity
import analytics.ImportResultHandler
import app.util.ToastUtils

/**
 * Run on the UI thread when one image of a batch album import fails: tells the user, with the
 * error's message. kind 5 is that failure toast.
 */
class UiAction(
    val handler: ImportResultHandler,
    val error: Exception,
    val kind: Int,
) : Runnable {
    override fun run() {
        val activity = handler.activity as Activity
        ToastUtils.showToast(activity, activity.getString(R.string.album_import_jpeg_failed, error.message), 1)
    }
}
