/*
 * Holds the deduplicated faces, an optional primary crop rectangle and the cluster count.
 */
package app.relight

import android.graphics.Rect

internal data class MlKitDedupeResult(
    val faces: List<DetectedFace>,
    val primaryCropBbox: Rect?,
    val clusterCount: Int,
)
