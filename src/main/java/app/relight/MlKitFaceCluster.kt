/*
 * Describes one face cluster by its representative face, a bounding rectangle and a member count.
 */
package app.relight

import android.graphics.Rect

internal data class MlKitFaceCluster(
    val representative: DetectedFace,
    @JvmField val unionBbox: Rect,
    val memberCount: Int,
)
