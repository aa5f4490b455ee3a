package app.relight

import java.io.File

import org.json.JSONObject

/**
 * file and params default to null, so a failure needs only ok and message.
 */
internal data class Validation(
    val ok: Boolean,
    val message: String,
    val file: File? = null,
    val params: JSONObject? = null,
)
