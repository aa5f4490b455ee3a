/*
 * Describes a saved file: name, absolute path, byte count, SHA-256 string and width and height.
 */
package app.relight

data class SaveResult(
    val filename: String,
    val absolutePath: String,
    val bytes: Int,
    val sha256: String,
    val width: Int,
    val height: Int
)
