package app.camera3

import camera.ZoomPreset
import java.util.Locale

/**
 * Only the factor and lens key are kept from the preset; nothing else is stored.
 */
class ScaleLabel(preset: ZoomPreset) {
    val scale: Float = preset.factor
    val unit: String = preset.lensKey

    init {
        // The formatted label is built here but not kept.
        "${String.format(Locale.US, "%.1fx", scale)} ${preset.focalLengthMm}mm"
    }
}
