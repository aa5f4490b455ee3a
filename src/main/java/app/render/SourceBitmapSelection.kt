/*
 * Pairs a chosen source bitmap with its kind label and metadata.
 */
package app.render

import android.graphics.Bitmap

data class SourceBitmapSelection(
    val bitmap: Bitmap,
    val sourceKind: String,
    val metadata: Map<String, Any?>,
)
