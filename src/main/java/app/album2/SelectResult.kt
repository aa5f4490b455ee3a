package app.album2

/** Outcome of [AssetSelector.toggleSelection]. */
enum class SelectResult { SELECTED, DESELECTED, LIMIT_REACHED }
