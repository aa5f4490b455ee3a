/*
 * One stage report for an observer: stage id, status, optional bitmap or encoded bytes, and
 * metadata.
 */
package app.render

import android.graphics.Bitmap

data class RawRenderStage(
    val id: ProcessStage,
    val status: StageStatus = StageStatus.Materialized,
    val bitmap: Bitmap? = null,
    val encodedBytes: ByteArray? = null,
    val sourceStage: ProcessStage? = null,
    val metadata: Map<String, String>,
)
