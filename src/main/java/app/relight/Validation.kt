/*
 * Reports a check as a pass flag and message, with optional file and JSON parameters defaulting to
 * null.
 */
package app.relight

import java.io.File

import org.json.JSONObject

data class Validation(
    @JvmField val ok: Boolean,
    @JvmField val message: String,
    @JvmField val file: File? = null,
    @JvmField val params: JSONObject? = null,
)
