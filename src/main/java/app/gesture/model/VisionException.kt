/*
 * Exception carrying an ErrorCode together with a message and an optional cause.
 */
package app.gesture.model

class VisionException(
    val errorCode: ErrorCode,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
