/*
 * Value key for a preview LUT request; equality compares all fields.
 */
package app.camera4

data class PreviewLutRequestKey(
    val requestGeneration: Long,
    val resourceId: String,
    val highlightMagentaRecoveryEnabled: Boolean,
)
