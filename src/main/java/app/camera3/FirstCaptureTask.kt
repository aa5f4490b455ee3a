/*
 * Routes the bytes of the first captured JPEG to the system album, with the step picked by kind.
 * Kind 0 checks a stored preference. If the user already answered, it exports right away when
 * saving to the album is enabled; otherwise it shows the album prompt at most once per activity.
 * Kind 1 schedules kind 2 on a named pool, and kind 2 writes the JPEG. Each step builds a new
 * FirstCaptureTask carrying the same activity, bytes, file name and location.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import android.location.Location
import androidx.compose.runtime.d_2
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.lumaq.support.LumaUtils
import app.prefs.SharedPrefsCache
import app.util.Logger
import app.util.ThreadPools

/**
 * kind 0: asks once whether the first capture should go to the system album (or exports it directly
 * if already answered), kind 1: schedules the export, any other kind: performs the export.
 */
class FirstCaptureTask(
    val activity: CameraCaptureActivity,
    val data: ByteArray,
    val fileName: String,
    val location: Location?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = activity
                val data = data
                val fileName = fileName
                val location = location
                // Once the activity is finishing or destroyed, it neither prompts nor exports.
                if (activity.isFinishing || activity.isDestroyed) return
                // A stored true means the prompt was already answered, so no dialog is shown and
                // export depends only on the album setting.
                if (SharedPrefsCache.getBoolean("ai.lm.cam_view", "first_capture_album_prompt_handled", false)) {
                    if (LumaUtils.isSaveToAlbumEnabled()) {
                        ThreadPools.executeNamed(
                            "camera.first_capture_system_album",
                            FirstCaptureTask(activity, data, fileName, location, 2)
                        )
                    }
                    return
                }
                // The flag is set before the dialog is built, so a later capture in the same
                // activity skips the prompt.
                if (activity.firstCaptureAlbumPromptShown) return
                activity.firstCaptureAlbumPromptShown = true
                // Kind 1 only schedules the export, so the dialog's arguments can hold it without
                // writing anything yet.
                val saveCopyTask = FirstCaptureTask(activity, data, fileName, location, 1)
                activity.firstCaptureAlbumPromptDialog = LumaUtils.showOptionsDialog(
                    activity,
                    activity.getString(R.string.first_capture_album_prompt_title),
                    activity.getString(R.string.first_capture_album_prompt_message),
                    activity.getString(R.string.first_capture_album_prompt_decline),
                    activity.getString(R.string.first_capture_album_prompt_accept),
                    CameraCaptureCallback(activity, 0),
                    d_2(activity, saveCopyTask, 5),
                    CameraCaptureCallback(activity, 1),
                    null
                )
                // Tracked each time the dialog is shown, which is at most once per activity.
                AnalyticsTracker.track(AnalyticsEvent.AUTO_SAVE_ALBUM_VIEW)
            }
            1 -> {
                val activity = activity
                val data = data
                val fileName = fileName
                val location = location
                // Hands off to kind 2 rather than writing in place, so the write runs on the named
                // pool.
                ThreadPools.executeNamed(
                    "camera.first_capture_system_album",
                    FirstCaptureTask(activity, data, fileName, location, 2)
                )
            }
            else -> {
                val activity = activity
                val data = data
                val fileName = fileName
                val location = location
                try {
                    // Any Exception is only logged; there is no retry and no message for the user.
                    ImageSaver.writeEncodedJpegToGallery(activity.applicationContext, data, fileName, location)
                } catch (e: Exception) {
                    Logger.error("CameraCaptureActivity", "First captured photo export to system album failed", e)
                }
            }
        }
    }
}
