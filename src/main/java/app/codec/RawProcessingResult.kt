/*
 * Bundles a processed bitmap with a source-kind label and metadata.
 */
package app.codec

import android.graphics.Bitmap

data class RawProcessingResult(
    val bitmap: Bitmap,
    val sourceKind: String,
    val metadata: Map<String, Any?>,
)
