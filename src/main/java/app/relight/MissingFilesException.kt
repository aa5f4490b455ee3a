/*
 * An IOException that carries a ModelFiles value and sets no message.
 */
package app.relight

import java.io.IOException

class MissingFilesException(
    val files: ModelFiles,
) : IOException()
