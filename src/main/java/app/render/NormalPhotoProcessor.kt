/*
 * Photo processor for one camera mode definition that sends each request down the renderer's
 * strategy path, handing over itself and a reference to buildRenderSpec. The definition id and the
 * hints are fixed at construction, and the hints ask for the post LUT to be prewarmed.
 */
package app.render

import android.graphics.Rect
import app.camera6.CameraModeDefinition
import app.image.CaptureRenderer
import gpu.raw.ColorStage
import gpu.raw.NullFilter
import gpu.raw.PassThroughEffect
import gpu.raw.SourceOverWithBlur

class NormalPhotoProcessor(definition: CameraModeDefinition) : CropFactory {
    private val definitionId: String
    private val hints: CameraPostProcessResourceHints

    override fun getLabel(): String = "CameraModePhotoProcessor"

    override fun getDescription(): String = definitionId

    override fun process(request: CameraModeFilterRequest, renderer: CaptureRenderer): PostProcessResult {
        return renderer.renderWithStrategy(request, this, ::buildRenderSpec)
    }

    /**
     * Ignores the bitmap size, so every call yields the same four stages, a sky soft-light texture
     * cropped to the 1000 by 1500 rectangle at the origin, no auxiliary LUT, no rotation and no
     * Display P3 copy.
     */
    override fun buildRenderSpec(bitmapWidth: Int, bitmapHeight: Int): NormalCameraRenderSpec {
        return NormalCameraRenderSpec(
            stages = listOf(
                NullFilter.instance,
                PassThroughEffect.INSTANCE,
                ColorStage(),
                SourceOverWithBlur(),
            ),
            softLightResourceId = "texture.sky_soft_light",
            softLightCrop = Rect(0, 0, 1000, 1500),
            auxiliaryLutResourceId = null,
            inputRotation = 0.0f,
            copyToDisplayP3 = false,
        )
    }

    override fun getFileExtension(): String = "normal"

    override fun getOutput(): CameraPostProcessResourceHints = hints

    init {
        definitionId = definition.id
        hints = CameraPostProcessResourceHints(prewarmPostLut = true)
    }
}
