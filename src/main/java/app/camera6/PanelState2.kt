package app.camera6

/** State of the camera mode sheet; a running transition settles through io.flutter.plugin.editing.a_2.u(). */
enum class PanelState2 {
    COLLAPSED,
    PRESENTING,
    EXPANDED,
    DISMISSING,
}
