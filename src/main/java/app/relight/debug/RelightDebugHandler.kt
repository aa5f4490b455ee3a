/*
 * Handles one-argument callbacks from the relight debug import activity according to mode. Mode 0
 * opens an entry in PolaroidRelightActivity. Mode 1 deletes an entry's directory, then reloads the
 * list or shows a failure toast. Any other mode treats the argument as message text.
 */
package app.relight.debug

import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQRelightDebugImportActivity
import android.content.Intent
import app.relight.RelightDebugLocalEntry
import app.relight.RelightStore
import app.util.ToastUtils

class RelightDebugHandler(
    private val activity: LumaQRelightDebugImportActivity,
    private val mode: Int
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                // onOpenRelight
                val item = p1 as RelightDebugLocalEntry
                val intent = Intent(activity, PolaroidRelightActivity::class.java)
                    .putExtra("ai.ellalin.lumaq.extra.PHOTO_DIR", item.root.absolutePath)
                    .putExtra("ai.ellalin.lumaq.extra.RECORD_DB_ID", -1L)
                    .putExtra("ai.ellalin.lumaq.extra.WEIGLOW_DEBUG_RELIGHT", true)
                activity.startActivity(intent)
            }

            1 -> {
                // onDeleteRelight
                val item = p1 as RelightDebugLocalEntry
                val store: RelightStore = activity.importStorage
                // Canonical paths resolve symlinks and ".." segments, so an entry such as
                // cache/a/../../x is judged by where it really sits, not by how its path is
                // written.
                val canonicalFile = item.root.canonicalFile
                val parentFile = canonicalFile.parentFile
                // only entries lying directly in the store's directory are deleted
                val deleted = if (parentFile?.canonicalFile != store.cacheDir.canonicalFile) {
                    false
                } else {
                    canonicalFile.deleteRecursively()
                }
                // A false result covers both a refused location and a failed recursive delete; in
                // either case the list is not reloaded.
                if (deleted) {
                    activity.loadImports()
                } else {
                    ToastUtils.showToast(
                        activity,
                        activity.getString(R.string.relight_debug_delete_failed),
                        0
                    )
                }
            }

            else -> {
                val text = p1 as String
                // The state write is posted to the UI thread, so this branch can be invoked from a
                // background thread.
                activity.runOnUiThread { activity.messageState.value = text }
            }
        }
    }
}
