/*
 * Photo processor whose requests go down the renderer's strategy path, with buildRenderSpec passed
 * along to supply stages and resources. Its hints ask for post LUT prewarming and name the same
 * auxiliary LUT id that the spec requests.
 */
package app.render

import android.graphics.Rect
import app.camera6.CameraModeDefinition
import app.image.CaptureRenderer
import gpu.raw.BypassFilter
import gpu.raw.GrainStage
import gpu.raw.PassThroughEffect
import gpu.raw.ResolutionCurves
import gpu.raw.SourceEffect

class SnowPhotoProcessor(definition: CameraModeDefinition) : CropFactory {
    private val definitionId: String
    private val hints: CameraPostProcessResourceHints

    override fun getLabel(): String = "CameraModePhotoProcessor"

    override fun getDescription(): String = definitionId

    override fun process(request: CameraModeFilterRequest, renderer: CaptureRenderer): PostProcessResult {
        return renderer.renderWithStrategy(request, this, ::buildRenderSpec)
    }

    /**
     * Ignores the bitmap size. The spec starts with a grain stage built from
     * ResolutionCurves.coeffsD and uses the snow soft-light texture cropped to the 1000 by 1500
     * rectangle at the origin. Unlike the normal processor's spec, it copies the output to Display
     * P3.
     */
    override fun buildRenderSpec(bitmapWidth: Int, bitmapHeight: Int): NormalCameraRenderSpec {
        return NormalCameraRenderSpec(
            stages = listOf(
                GrainStage(ResolutionCurves.coeffsD),
                BypassFilter.instance,
                PassThroughEffect.INSTANCE,
                SourceEffect.INSTANCE,
            ),
            softLightResourceId = "texture.snow_soft_light",
            softLightCrop = Rect(0, 0, 1000, 1500),
            auxiliaryLutResourceId = "aux.snow_highlight_shadow",
            inputRotation = 0.0f,
            copyToDisplayP3 = true,
        )
    }

    override fun getFileExtension(): String = "normal"

    override fun getOutput(): CameraPostProcessResourceHints = hints

    init {
        definitionId = definition.id
        hints = CameraPostProcessResourceHints(prewarmPostLut = true, auxiliaryLutId = "aux.snow_highlight_shadow")
    }
}
