/*
 * An IOException that carries a fallback reason along with its message and cause.
 */
package app.render

import java.io.IOException

class ProcessingException(
    val reason: ProcessingFallbackReason,
    message: String,
    cause: Throwable?,
) : IOException(message, cause)
