/*
 * IOException carrying a LutPackErrorCode; the message is prefixed with that code's name.
 */
package lormetec

import java.io.IOException

class LutException(
    val code: LutPackErrorCode,
    message: String,
    cause: Exception? = null,
) : IOException(code.name + ": " + message, cause)
