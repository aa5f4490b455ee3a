package app.camera6

/** An action of the mode panel's buttons. */
fun interface PanelActionCallback {
    operator fun invoke()
}
