/*
 * Handles button clicks on the recently-deleted screen, chosen by actionId. Id 0 closes the
 * screen, 1 toggles select-all, and 2 enters or leaves selection mode. Id 3 asks to confirm a
 * restore, and any other id asks to confirm permanent deletion. The branches share the activity's
 * selectedItems set and adapter. After changing the selection they push it to the adapter and
 * refresh the count and select-all text.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidRecentlyDeletedActivity
import ai.ellalin.lumaq.R
import android.view.View
import app.lumaq.support.LumaUtils
import app.util.ToastUtils

class RecentlyDeletedClickListener(val activity: PolaroidRecentlyDeletedActivity, val actionId: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (actionId) {
            0 -> activity.finish()
            1 -> {
                val selected = activity.selectedItems
                val items = activity.items
                val list = items.mapTo(ArrayList()) { it.id }
                // Selects every item id unless all are already selected, in which case the
                // selection is cleared. With 3 items and 2 selected, all 3 become selected; with
                // all 3 selected, none remain. An empty list takes the first branch and ends with
                // an empty set.
                if (list.isEmpty() || !selected.containsAll(list)) {
                    selected.clear()
                    selected.addAll(list)
                } else {
                    selected.clear()
                }
                activity.adapter.setSelectedRecords(selected.toList(), true)
                activity.updateSelectionCount()
                activity.updateSelectAllText()
            }

            2 -> {
                if (activity.selectionMode) {
                    activity.exitSelectionMode()
                } else {
                    // Entering selection mode always starts from an empty selection. It hides the
                    // back button, shows select-all and the action bar, and swaps the select icon
                    // for a close icon.
                    activity.selectionMode = true
                    val selected = activity.selectedItems
                    selected.clear()
                    activity.backButton.visibility = View.INVISIBLE
                    activity.selectAllButton.visibility = View.VISIBLE
                    activity.selectButton.setImageResource(R.drawable.figma_album_close)
                    activity.selectionActionBar.visibility = View.VISIBLE
                    val adapter = activity.adapter
                    adapter.selectionEnabled = true
                    // Every row is redrawn so the selection controls appear, then the empty
                    // selection is pushed to the adapter.
                    adapter.notifyDataSetChanged()
                    adapter.setSelectedRecords(selected.toList(), true)
                    activity.updateSelectionCount()
                    activity.updateSelectAllText()
                }
            }

            3 -> {
                // With nothing selected, a toast replaces the confirmation dialog.
                if (activity.selectedItems.isEmpty()) {
                    val polaroid_no_selection = R.string.polaroid_no_selection
                    ToastUtils.showToast(activity, activity.getString(polaroid_no_selection), 0)
                } else {
                    // The restore dialog passes RecentlyDeletedClearLambda with 1 as its confirm
                    // action; the delete branch below passes 0.
                    LumaUtils.showResourceDialog(activity, R.string.polaroid_restore_confirm_title, R.string.polaroid_restore_confirm_message, R.string.common_cancel, R.string.polaroid_restore_confirm_ok, RecentlyDeletedClearLambda(activity, 1))
                }
            }

            else -> {
                if (activity.selectedItems.isEmpty()) {
                    val polaroid_no_selection = R.string.polaroid_no_selection
                    ToastUtils.showToast(activity, activity.getString(polaroid_no_selection), 0)
                } else {
                    LumaUtils.showResourceDialog(activity, R.string.polaroid_permanent_delete_confirm_title, R.string.polaroid_permanent_delete_confirm_message, R.string.polaroid_delete_reconsider, R.string.polaroid_delete, RecentlyDeletedClearLambda(activity, 0))
                }
            }
        }
    }
}
