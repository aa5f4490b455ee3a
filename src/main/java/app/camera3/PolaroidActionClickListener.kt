package app.camera3

import ai.ellalin.lumaq.PolaroidRecentlyDeletedPreviewActivity
import ai.ellalin.lumaq.R
import android.view.View
import app.lumaq.support.LumaUtils

/**
 * Buttons of the recently deleted preview: 0 closes the screen, 1 deletes the shown photo for good
 * and any other action restores it, each after a confirmation; the photo then leaves the pager.
 */
class PolaroidActionClickListener(
    val activity: PolaroidRecentlyDeletedPreviewActivity,
    val action: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> DispatchRunnable(activity, 6).run()
            1 -> LumaUtils.showResourceDialog(
                activity, R.string.polaroid_permanent_delete_confirm_title,
                R.string.polaroid_permanent_delete_confirm_message, R.string.polaroid_delete_reconsider,
                R.string.polaroid_delete,
            ) {
                activity.currentRecord?.let { record ->
                    activity.recordStore.purgeRecord(record.id)
                    activity.removeCurrentRecord()
                }
            }
            else -> LumaUtils.showResourceDialog(
                activity, R.string.polaroid_restore_confirm_title, R.string.polaroid_restore_confirm_message,
                R.string.common_cancel, R.string.polaroid_restore_confirm_ok,
            ) {
                activity.currentRecord?.let { record ->
                    activity.recordStore.restoreRecord(record.id)
                    activity.removeCurrentRecord()
                }
            }
        }
    }
}
