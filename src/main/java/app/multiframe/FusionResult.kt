/*
 * Holds a fused or reference bitmap with its fusion status and accumulated metadata.
 */
package app.multiframe

import app.codec.LinearRawBitmap

data class FusionResult(
    val bitmap: LinearRawBitmap,
    val status: FusionStatus,
    val metadata: Map<String, String>
)
