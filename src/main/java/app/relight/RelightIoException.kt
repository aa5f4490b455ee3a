/*
 * IOException subtype that carries a message and its underlying cause.
 */
package app.relight

import java.io.IOException

class RelightIoException(message: String, cause: Exception) : IOException(message, cause)
