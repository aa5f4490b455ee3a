/*
 * Runs on one of two paths chosen by mode. Mode 0 sends one album-view analytics event for a live
 * activity, with type "single_large" for the LARGE display mode and "list" otherwise. Any other
 * mode hides the activity's filter overlay.
 */
package app.camera3

import ai.ellalin.lumaq.CapturedImageListActivity
import android.view.View
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.PageTracker
import app.gesture.ViewMode

class AlbumTask(
    private val activity: CapturedImageListActivity,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val album = activity
                if (!album.isFinishing &&
                    !album.isDestroyed &&
                    !album.layoutSettling
                ) {
                    val photoPager = album.displayMode == ViewMode.LARGE
                    // The flag is set before the duplicate check, so later runs on this activity
                    // skip the whole block even when this run returns without tracking.
                    album.layoutSettling = true
                    val type = if (photoPager) "single_large" else "list"
                    val properties = AnalyticsTracker.buildProperties("type", type)
                    val trackedPages = PageTracker.trackedActivities
                    // 每个页面实例只上报一次
                    synchronized(trackedPages) {
                        // put returns the earlier value, so a non-null result means this activity
                        // instance was already reported and the event is not sent again.
                        if (trackedPages.put(album, true) != null) {
                            return
                        }
                    }
                    AnalyticsTracker.trackWithProperties(AnalyticsEvent.SANDBOX_ALBUM_VIEW, properties)
                }
            }
            else -> {
                activity.filterOverlay.visibility = View.GONE
            }
        }
    }
}
