package app.camera6

/** A mode selection of the sheet that is still being applied. */
data class PendingSelection(val modeId: String)
