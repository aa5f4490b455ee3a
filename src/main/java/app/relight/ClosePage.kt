package app.relight

import java.io.File

/**
 * CLOSE_PAGE action that carries the photo directory and the record id.
 */
class ClosePage(
    val photoDir: File,
    val recordId: Long,
) : ServiceHolder(CloseAction.CLOSE_PAGE)
