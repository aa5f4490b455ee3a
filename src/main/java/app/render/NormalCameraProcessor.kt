/*
 * Describes one camera mode's render setup. Process hands the request, this processor and
 * buildRenderSpec to the renderer's renderWithStrategy, which builds its spec through that
 * callback. The hints from getOutput name the same auxiliary LUT id that the spec uses.
 */
package app.render

import android.graphics.Rect
import app.camera6.CameraModeDefinition
import app.image.CaptureRenderer
import gpu.raw.BypassFilter
import gpu.raw.GaussianBlur
import gpu.raw.ToneCurveStage

class NormalCameraProcessor(definition: CameraModeDefinition) : CropFactory {

    private val id: String = definition.id
    override fun getLabel() = "CameraModePhotoProcessor"
    override fun getDescription(): String = id
    override fun getFileExtension() = "normal"
    override fun getOutput() = CameraPostProcessResourceHints(
        prewarmPostLut = true,
        auxiliaryLutId = "aux.golden_highlight_shadow"
    )

    override fun process(request: CameraModeFilterRequest, context: CaptureRenderer): PostProcessResult {
        return context.renderWithStrategy(request, this, ::buildRenderSpec)
    }

    /**
     * Width and height are ignored, so the crop covers 0..1000 by 0..1500 for any input size.
     */
    override fun buildRenderSpec(width: Int, height: Int): NormalCameraRenderSpec {
        val cropRect = Rect(0, 0, 1000, 1500)
        val renderFilter = GaussianBlur(0.9f)
        val previewFilter = ToneCurveStage()

        // Stages are listed in this order: bypass, then blur at 0.9, then the tone curve.
        return NormalCameraRenderSpec(
            stages = listOf(BypassFilter.instance, renderFilter, previewFilter),
            softLightResourceId = "texture.golden_soft_light",
            softLightCrop = cropRect,
            auxiliaryLutResourceId = "aux.golden_highlight_shadow",
            inputRotation = 0f,
            copyToDisplayP3 = true,
        )
    }

}
