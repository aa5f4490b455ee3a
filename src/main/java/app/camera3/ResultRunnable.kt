/*
 * Runs one of three completion jobs, chosen by mode, and reuses the same fields for each. In mode
 * 0, index and success hold the record type and save result. In mode 1, they hold the picker
 * generation and an include flag. Otherwise, they hold a session stamp and an auto-hide request.
 * Target is cast to whatever object the mode works on, and each branch checks that this target is
 * still live or current before acting, so late results are dropped.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidWatermarkEditActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import android.app.Activity
import app.album.AlbumUtils
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera6.BlurPreviewOverlay
import app.camera.AlbumTask
import app.util.ThreadPools
import app.util.ToastUtils

class ResultRunnable(
        val index: Int,
        val success: Boolean,
        val mode: Int,
        val target: Any,
) : Runnable {

    /**
     * Builds a mode 0 runnable, with recordType stored in index.
     */
    constructor(
            activity: PolaroidWatermarkEditActivity,
            saveSuccess: Boolean,
            recordType: Int,
    ) : this(recordType, saveSuccess, 0, activity)

    /**
     * Mode 0 reports the watermark edit save result and, on success, closes the screen after a delay.
     * Mode 1 loads the albums and posts them to the main thread if the load is still current.
     * Other modes finish a pending overlay step and may schedule hiding it.
     */
    override fun run() {
        when (mode) {
            0 -> {
                val event = target as PolaroidWatermarkEditActivity
                // The saving flag is cleared and analytics are sent before the finishing check, so
                // both happen even when the screen is already closing.
                event.saving = false

                val analyticsParams = event.buildAnalyticsProperties().toMutableMap()
                analyticsParams["result"] = if (success) "success" else "fail"
                // Example: recordType 1 gives is_timestamp_enable 1, and any other value gives 0.
                analyticsParams["is_timestamp_enable"] = if (index == 1) 1 else 0
                AnalyticsTracker.trackWithProperties(AnalyticsEvent.EDIT_SAVE_RESULT, analyticsParams)

                if (event.isFinishing || event.isDestroyed) return
                if (!success) {
                    event.updateControls()
                    ToastUtils.showToast(
                            event, event.getString(R.string.polaroid_edit_save_failed),
                            0
                    )
                    return
                }

                // The new record type is stored and copied into mode before updateControls, so the
                // controls redraw for it.
                event.recordType = index
                event.mode = event.recordType
                event.updateControls()
                ToastUtils.showToast(
                        event, event.getString(R.string.polaroid_edit_save_success),
                        0
                )

                event.setResult(Activity.RESULT_OK)
                val shutDelay = 1900L

                // The close is posted 1900 ms later through PolaroidEditTask mode 0, after the
                // success toast has been shown.
                ThreadPools.postToMainDelayed(
                        PolaroidEditTask(event, 0), shutDelay
                )
            }

            1 -> {

                val activity = target as LQAlbumListActivity
                val pickerContext = index
                val includeZoo = success

                val appContext = activity.applicationContext

                // Albums are fetched only while this generation is still active; the fetch runs on
                // the calling thread, and only the result is posted to main.
                if (activity.isActiveGeneration(pickerContext)) {
                    val albums = AlbumUtils.fetchAlbums(
                            appContext, activity.mediaFilter()
                                                       )
                    ThreadPools.postToMain(
                            AlbumTask(
                                    activity, pickerContext, includeZoo, albums
                                               )
                                                   )
                }
            }

            else -> {

                val activity = target as BlurPreviewOverlay
                val runStamp = index
                val wantsAutoHide = success

                // A different sessionId or a hidden overlay means this run is stale, so nothing
                // changes.
                if (activity.sessionId != runStamp || !activity.shown) return

                activity.readyForAutoDismiss = true

                val completion = activity.onDismissAction
                // The action is cleared before it runs, so it fires at most once; finally marks
                // dismissedWithAction even if the action throws, and the exception still
                // propagates.
                activity.onDismissAction = null
                if (completion != null) {
                    try {
                        completion.run()
                    } finally {
                        activity.dismissedWithAction = true
                    }
                }

                activity.autoDismissIfEligible()
                // The shown and sessionId checks are repeated because the completion or
                // autoDismissIfEligible may have hidden the overlay or started a new session.
                if (wantsAutoHide && activity.shown && activity.sessionId == runStamp) {
                    activity.scheduleHide(runStamp)
                }
            }
        }
    }
}
