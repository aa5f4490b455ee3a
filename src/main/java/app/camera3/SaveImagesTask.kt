package app.camera3

import ai.ellalin.lumaq.PolaroidShareSaveToAlbumActivity
import ai.ellalin.lumaq.R
import android.content.Intent
import android.net.Uri
import androidx.media3.common.util.f_2
import app.filter.ManualSavePromptStore
import app.util.Logger
import app.util.ThreadPools

/**
 * Saves every shared image into the system album, off the main thread. When all are saved, the
 * saves count towards the manual save prompt (if it is on), the album screens are told through
 * POLAROID_SHARE_SAVE_SUCCEEDED, and the "saved" toast is shown; the toast's follow-up finishes the
 * screen. Any failure shows the save-failed toast and finishes instead (DispatchRunnable kind 8).
 */
class SaveImagesTask(
    val uris: List<Uri>,
    val presentManualSavePrompt: Boolean,
    val activity: PolaroidShareSaveToAlbumActivity,
) : Runnable {
    override fun run() {
        try {
            for (uri in uris) {
                activity.saveSharedImage(uri)
            }
        } catch (e: Exception) {
            Logger.error("PolaroidShareSave", "saveSharedImages failed.", e)
            ThreadPools.postToMain(DispatchRunnable(activity, 8))
            return
        }
        if (presentManualSavePrompt) {
            ManualSavePromptStore.recordSave(uris.size)
        }
        activity.sendBroadcast(
            Intent("ai.ellalin.lumaq.action.POLAROID_SHARE_SAVE_SUCCEEDED")
                .setPackage(activity.packageName)
                .putExtra(PolaroidShareSaveToAlbumActivity.EXTRA_MANUAL_SAVE_PROMPT_ENABLED, presentManualSavePrompt),
        )
        ThreadPools.postToMain(f_2(activity, 12, activity.getString(R.string.polaroid_edit_save_success), this))
    }
}
