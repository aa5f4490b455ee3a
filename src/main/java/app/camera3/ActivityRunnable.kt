/*
 * Runs one of four activity callbacks chosen by variant, each of which acts only while its request
 * is still current. Variant 0 ends the initial load and hides the loading view. Variants 1 and 2
 * re-enable the save actions and show a share-failed or save-failed toast. Any other variant reads
 * and sorts the account records and posts them to the main thread, and posts a variant 0 instance
 * if that read throws.
 */
package app.camera3

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.R
import android.view.View
import android.widget.Toast
import androidx.media3.common.util.c_2
import app.camera.KeyedComparator
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils

class ActivityRunnable(
    val requestId: Int,
    val activity: CapturedImageListActivity,
    val variant: Int,
) : Runnable {
    /**
     * Same fields as the primary constructor, with the activity as the first argument.
     */
    constructor(
        activity: CapturedImageListActivity,
        requestId: Int,
        variant: Int,
    ) : this(requestId, activity, variant)

    override fun run() {
        when (variant) {
            0 -> {
                // A newer activityGeneration makes this run stale: an instance built with id 3
                // does nothing once the generation is 4. Destroyed or finishing activities are
                // also skipped, so their views are never touched.
                if (requestId == activity.activityGeneration && !activity.isDestroyed && !activity.isFinishing) {
                    activity.initialLoadInProgress = false
                    activity.reloadPending = true
                    activity.findViewById<View>(R.id.iv_loading).visibility = View.GONE
                }
            }

            1 -> {
                if (activity.isSelectionActionCurrent(requestId)) {
                    activity.enableSaveActions()
                    ToastUtils.showToast(
                        activity,
                        activity.getString(R.string.polaroid_share_failed),
                        Toast.LENGTH_SHORT
                    )
                }
            }

            2 -> {
                if (activity.isSelectionActionCurrent(requestId)) {
                    activity.enableSaveActions()
                    ToastUtils.showToast(
                        activity,
                        activity.getString(R.string.polaroid_edit_save_failed),
                        Toast.LENGTH_SHORT
                    )
                }
            }

            else -> {
                // Unlike variant 0, this branch checks only the generation, not whether the
                // activity is finishing.
                if (requestId == activity.activityGeneration) {
                    try {
                        // The sorted list is handed over together with the same requestId.
                        ThreadPools.postToMain(
                            c_2(
                                activity,
                                activity.loader.listAccountRecords().sortedWith(KeyedComparator(2)),
                                requestId,
                                8
                            )
                        )
                    } catch (exception: Exception) {
                        Logger.error(
                            "CapturedImageListActivity",
                            "refreshList failed",
                            exception
                        )
                        // On failure a variant 0 instance with the same id is posted, so the
                        // loading indicator is still hidden and the load state is still reset.
                        ThreadPools.postToMain(ActivityRunnable(
                                requestId,
                                activity,
                                0
                            ))
                    }
                }
            }
        }
    }
}
