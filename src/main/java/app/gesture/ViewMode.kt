package app.gesture

/** How the album shows its photos: the grid, or one large photo at a time. */
enum class ViewMode { GRID, LARGE }
