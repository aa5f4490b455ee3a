package app.camera.creative

/** How far the cached Flutter engine has come: queued requests move on only once READY. */
enum class SessionState {
    NOT_STARTED,
    PAGE_READY,
    READY,
}
