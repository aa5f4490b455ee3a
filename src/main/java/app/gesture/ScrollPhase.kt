package app.gesture

/** Motion phase of the [ThumbnailStrip]. */
enum class ScrollPhase { IDLE, DRAGGING, SETTLING, EXPANDING }
