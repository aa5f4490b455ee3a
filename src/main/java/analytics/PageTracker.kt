package analytics

import app.analytics.EventIdentifier
import app.update.StartupTask

class PageTracker(
    var pendingTrack: EventIdentifier?,
    val nowMs: StartupTask,
) {
    var activeTrack: EventIdentifier? = null     // Track whose exposure is currently being measured
    var isForeground = false          // Current foreground phase
    var isVisible = false             // Currently visible
    var enterMs = -1L                 // Time (ms) the active track was exposed; -1 = not measuring
    var wasForeground = false
    var wasVisible = false
    var exposed = false

    /**
     * Ends the running measurement and returns its Leave event, or null when nothing is being measured.
     */
    fun leave(toModule: String, isBack: Boolean, toPage: String, nowMs: Long): Leave? {
        val cur = activeTrack
        if (cur == null || enterMs < 0L) return null
        val dur = (nowMs - enterMs).coerceAtLeast(0)
        enterMs = -1L
        return Leave(cur, dur, toModule, toPage, isBack)
    }

    fun beginExposure(): Exposure? {
        // Exposes the pending track once, when it is both in the foreground and visible
        if (!exposed && isForeground && isVisible && pendingTrack != null) {
            val track = pendingTrack!!
            activeTrack = track
            exposed = true
            enterMs = nowMs() as Long
            return Exposure(track, false)
        }
        return null
    }
}
