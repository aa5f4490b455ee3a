/*
 * IOException subclass that adds a retryable flag alongside its message.
 */
package app.relight

import java.io.IOException

class ModelFileException(
    code: String,
    message: String,
    val retryable: Boolean,
) : IOException(message)
