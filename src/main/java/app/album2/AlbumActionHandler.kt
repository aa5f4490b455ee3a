/*
 * Converts a single untyped callback into one of two album-list actions, chosen by the mode fixed
 * at construction.
 */
package app.album2

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import android.app.Dialog
import app.relight.debug.DialogDismissListener

class AlbumActionHandler(
    private val activity: LQAlbumListActivity,
    private val mode: Int,
) : Function1<Any?, Unit> {

    override fun invoke(item: Any?) {
        when (mode) {
            0 -> {
                activity.loadAlbum(item as AlbumInfo, false)
            }
            else -> {
                // Any mode other than 0 expects a Dialog, and any other item type throws
                // ClassCastException.
                activity.limitedAccessDialog = item as Dialog
                item.setOnDismissListener(DialogDismissListener(activity, 1))
            }
        }
    }
}
