package capture

import common.RelightAvailability

/** Receives, on the main thread, whether relight can open for the photo the editor checked. */
interface EditorClickListener : (RelightAvailability) -> Unit
