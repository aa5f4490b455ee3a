package app.album2

/** Display state of [AlbumScrubberView]. */
enum class ScrubberState { HIDDEN, COLLAPSED, EXPANDED }
