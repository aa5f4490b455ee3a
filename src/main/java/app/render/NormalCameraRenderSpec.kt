package app.render

import android.graphics.Rect
import gpu.raw.Effect

/**
 * Render spec for a normal camera mode photo.
 */
data class NormalCameraRenderSpec(
    val stages: List<Effect>,
    val softLightResourceId: String,
    val softLightCrop: Rect,
    val screenResourceId: String? = null,
    val auxiliaryLutResourceId: String? = null,
    val inputRotation: Float = 0f,
    val copyToDisplayP3: Boolean,
)
