/*
 * Handles the watermark editor's buttons, with action choosing the behavior: 0 closes the screen,
 * 1 starts a save, and any other value toggles the timestamp. Save snapshots the record fields and
 * preview bitmap, logs analytics, marks the activity as saving and runs TimestampSaveTask on a
 * named background executor. The toggle flips mode, logs and re-renders.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidWatermarkEditActivity
import android.view.View
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.util.ThreadPools

class WatermarkActionListener(
    private val activity: PolaroidWatermarkEditActivity,
    private val action: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            ACTION_CANCEL -> activity.finish()
            ACTION_SAVE -> {
                // Saving is ignored while work is in progress, while mode equals recordType, or
                // when no preview bitmap exists.
                if (activity.loading || activity.rendering || activity.saving || activity.mode == activity.recordType) return
                val source = activity.previewBitmap ?: return
                val recordId = activity.record.id
                val recordType = activity.mode
                val sourceVersion = activity.recordVersion
                val timestampSnapshot = activity.timestamp
                AnalyticsTracker.trackWithProperties(
                    AnalyticsEvent.EDIT_SAVE_CLICK,
                    activity.buildAnalyticsProperties().toMutableMap().apply {
                        put("timestamp_status", if (activity.mode == 1) "on" else "off")
                    },
                )
                // saving is set before the task is queued, so later clicks return at the guard
                // above while it stays true.
                activity.saving = true
                activity.updateControls()
                ThreadPools.executeNamed(
                    "polaroid-watermark-save",
                    TimestampSaveTask(
                        activity,
                        recordType,
                        timestampSnapshot,
                        recordId,
                        sourceVersion,
                        source,
                    ),
                )
            }
            else -> {
                if (activity.loading || activity.rendering || activity.saving) return
                // Mode 1 becomes 0 and any other value becomes 1; the analytics event then reports
                // the new state.
                activity.mode = if (activity.mode == 1) 0 else 1
                AnalyticsTracker.trackWithProperties(
                    AnalyticsEvent.EDIT_TIMESTAMP_CLICK,
                    activity.buildAnalyticsProperties().toMutableMap().apply {
                        put("timestamp_status", if (activity.mode == 1) "on" else "off")
                    },
                )
                activity.renderPreview()
            }
        }
    }

    companion object {
        private const val ACTION_CANCEL = 0
        private const val ACTION_SAVE = 1
    }
}
