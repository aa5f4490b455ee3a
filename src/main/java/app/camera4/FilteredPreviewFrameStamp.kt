/*
 * Immutable value identifying one filtered preview frame; equality compares all four fields.
 */
package app.camera4

data class FilteredPreviewFrameStamp(
    val requestGeneration: Long,
    val resourceId: String,
    val transitionToken: Int,
    val timestampNs: Long,
)
