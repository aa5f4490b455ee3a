/*
 * Runs one of three actions on a photo preview activity, chosen by opType: finishing without a
 * transition, scheduling the controls to hide (selectors 1 and 2 do the same), or, for any other
 * value, posting work for the current record's photo directory to the GPU handler.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import androidx.media3.common.util.f_2
import preview.PrecheckState
import app.util.ThreadPools
import java.io.File

class PhotoPreviewRunnable(
    val opType: Int,
    val activity: PolaroidPhotoPreviewActivity,
) : Runnable {

    override fun run() {
        when (opType) {
            0 -> {
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            1 -> activity.scheduleHideControls()
            2 -> activity.scheduleHideControls()
            else -> {
                val host = activity
                // Skipped when the activity is finishing, destroyed or still in the CHECKING
                // precheck state.
                if (!host.isFinishing &&
                    !host.isDestroyed &&
                    host.currentPrecheckState != PrecheckState.CHECKING
                ) {
                    // A missing record or path becomes an empty string, and an empty path posts
                    // nothing.
                    val recordPath = host.currentRecord()?.photoDirectoryPath.orEmpty()
                    if (recordPath.isNotEmpty()) {
                        val startupActivity = host.applicationContext
                        val filePath = File(recordPath)
                        ThreadPools.getGpuHandler().post(
                            f_2(filePath, 15, filePath.absolutePath, startupActivity),
                        )
                    }
                }
            }
        }
    }
}
