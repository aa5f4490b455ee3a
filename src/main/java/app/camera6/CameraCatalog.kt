package app.camera6

/** Where a mode selection came from; reported lowercased as the event's "source". */
enum class CameraCatalog {
    PANEL,
    SWIPE,
    DETAIL,
    EXTERNAL,
}
