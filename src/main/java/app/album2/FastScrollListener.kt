/*
 * Drives the fast-scroll indicator from list scroll events, only in album mode. While the
 * indicator itself is being fast-scrolled, state changes are ignored. Idle updates the indicator
 * and schedules its fade-out. Dragging or settling shows it collapsed at full opacity. Every
 * scroll step in album mode refreshes its position.
 */
package app.album2

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class FastScrollListener(
    val activity: LQAlbumListActivity
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (!activity.albumMode || activity.fastScrolling) {
            return
        }
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                activity.updateFastScrollIndicator()
                activity.fastScrollIndicator.scheduleFadeOut()
            }
            RecyclerView.SCROLL_STATE_DRAGGING,
            RecyclerView.SCROLL_STATE_SETTLING -> {
                val indicator = activity.fastScrollIndicator
                // An indicator that cannot scroll, or one the user is already dragging, is left as
                // it is.
                if (!indicator.scrollable || indicator.dragging) {
                    return
                }
                indicator.scrubberState = ScrubberState.COLLAPSED
                // Any running animation, such as a pending fade, is cancelled first so that it
                // cannot override the visibility and alpha set next.
                indicator.animate().cancel()
                indicator.visibility = View.VISIBLE
                indicator.alpha = 1.0f
                indicator.invalidate()
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (activity.albumMode) {
            activity.updateFastScrollIndicator()
        }
    }
}
