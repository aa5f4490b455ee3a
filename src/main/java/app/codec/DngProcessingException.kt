/*
 * An IOException that keeps its fallback reason and builds its message from the reason name, the
 * stage, then the text.
 */
package app.codec

import java.io.IOException

class DngProcessingException(
    val reason: DngFallbackReason,
    stage: String,
    message: String,
    cause: Throwable? = null,
) : IOException("${reason.name}: stage=$stage, $message", cause)
