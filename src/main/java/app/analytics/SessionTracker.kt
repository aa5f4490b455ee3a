package app.analytics

import android.content.Context

object SessionTracker {
    /** Opens the analytics session; session ids are handed out from then on. */
    @JvmStatic
    fun start(context: Context) {
        synchronized(SessionState::class.java) {
            SessionState.active = true
        }
    }
}
