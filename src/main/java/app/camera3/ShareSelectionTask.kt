/*
 * Exports the selected records as share URIs and hands the result to the main thread through
 * ThreadPools. Mode 0 builds a share intent. Any other mode builds the same intent and redirects
 * it to PolaroidShareSaveToAlbumActivity with the manual save prompt enabled. On failure the error
 * is logged and an ActivityRunnable with code 1 (share) or 2 (save) is posted instead, so the
 * activity can react on the main thread.
 */
package app.camera3

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.PolaroidShareSaveToAlbumActivity
import android.content.Intent
import app.filter.PolaroidRecord
import app.lumaq.support.LumaUtils
import app.util.Logger
import app.util.ThreadPools

/** Prepares the selected records for sharing (mode 0) or for saving to the album (other modes). */
class ShareSelectionTask(private val activity: CapturedImageListActivity, private val records: ArrayList<PolaroidRecord>, private val position: Int, private val mode: Int) : Runnable {
  override fun run() {
        when (mode) {
            0 -> {
                try {
                    val list1 = activity.exportShareUris(records, position)
                    // A null URI list ends the task quietly, with nothing posted and no error path
                    // taken.
                    if (list1 != null) {
                        val intent = LumaUtils.buildShareIntent(activity, list1)
                        ThreadPools.postToMain(CapturedImageIntentTask(activity, position, intent, 0))
                    }
                } catch (e: Exception) {
                    Logger.error("CapturedImageListActivity", "shareSelectedRecords failed.", e)
                    ThreadPools.postToMain(ActivityRunnable(activity, position, 1))
                }
            }
            else -> {
                try {
                    val list0 = activity.exportShareUris(records, position)
                    if (list0 != null) {
                        val intent2 = LumaUtils.buildShareIntent(activity, list0)
                        // The copy keeps the share intent's action, data and extras, and setClass
                        // makes it an explicit launch of the save screen carrying the same
                        // content.
                        val intent3 = Intent(intent2).setClass(activity, PolaroidShareSaveToAlbumActivity::class.java).putExtra("ai.ellalin.lumaq.extra.MANUAL_SAVE_PROMPT_ENABLED", true)
                        ThreadPools.postToMain(CapturedImageIntentTask(activity, position, intent3, 1))
                    }
                } catch (e2: Exception) {
                    Logger.error("CapturedImageListActivity", "saveSelectedRecords: failed to prepare selected images.", e2)
                    ThreadPools.postToMain(ActivityRunnable(activity, position, 2))
                }
            }
        }
    }
}
