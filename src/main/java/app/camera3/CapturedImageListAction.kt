package app.camera3

import ai.ellalin.lumaq.CapturedImageListActivity
import app.util.ThreadPools

/**
 * Confirm action of the album grid's delete dialog: the selected records are deleted off the main
 * thread by DispatchTask kind 7, which then reports back to the activity.
 */
class CapturedImageListAction(
    val activity: CapturedImageListActivity,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // The ids are copied here, because the selection may change while the delete runs.
        ThreadPools.executeNamed(
            "lumaq.polaroid.album.delete",
            DispatchTask(activity.selectedRecordIds.toList(), activity, 7),
        )
    }
}
