/*
 * An IOException that carries a DetectionOutput reason with its message and optional cause.
 */
package app.render

import java.io.IOException

internal class JpegProcessingException(
    internal val reason: DetectionOutput,
    message: String,
    cause: Exception?,
) : IOException(message, cause)
