/*
 * Requests a mode switch; animated defaults to true, label to null.
 */
package app.camera6

data class CameraModeSelectionRequest(
    val requestId: Long,
    val targetModeId: String,
    val source: CameraCatalog,
    val animated: Boolean = true,
    val label: String? = null,
)
