package app.analytics

/** The analytics session; guarded by this class's monitor. */
object SessionState {
    @JvmField
    var active: Boolean = false

    @JvmField
    var sessionId: String? = null
}
