/*
 * An IOException whose message is a short failure code, also exposed as `code`.
 */
package app.image

import java.io.IOException

class RenderException(val code: String, cause: Throwable?) : IOException(code, cause)
