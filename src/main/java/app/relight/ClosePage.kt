package app.relight

import java.io.File

/**
 * CLOSE_PAGE action that carries the photo directory and a timestamp in milliseconds.
 */
class ClosePage(
    val photoDir: File,
    val timestampMs: Long,
) : CloseAction(CloseActionType.CLOSE_PAGE)
