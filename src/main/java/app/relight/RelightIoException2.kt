/*
 * An IOException that takes a required message and an optional cause and passes both straight to
 * the superclass.
 */
package app.relight

import java.io.IOException

class RelightIoException2(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
