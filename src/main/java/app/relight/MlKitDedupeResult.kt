package app.relight

import android.graphics.Rect

internal data class MlKitDedupeResult(
    val faces: List<MlKitFaceCluster>,
    val primaryCropBbox: Rect?,
    val clusterCount: Int,
)
