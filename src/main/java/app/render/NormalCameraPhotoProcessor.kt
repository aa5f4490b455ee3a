/*
 * Renders a normal camera-mode photo by handing itself to the capture renderer as the strategy.
 * The renderer also gets buildRenderSpec as the spec factory. That factory returns a fixed spec: a
 * four-stage list, a soft-light texture with its crop, no screen texture, and Display P3 copying.
 * Only the input rotation depends on the output size.
 */
package app.render

import android.graphics.Rect

import app.camera6.CameraModeDefinition
import app.image.CaptureRenderer
import gpu.raw.GaussianBlur
import gpu.raw.GrainStage
import gpu.raw.NullFilter
import gpu.raw.PassThroughEffect
import gpu.raw.ResolutionCurves

class NormalCameraPhotoProcessor(private val definition: CameraModeDefinition) : CropFactory {
    override fun getLabel(): String = "CameraModePhotoProcessor"
    override fun getDescription(): String = definition.id
    override fun getFileExtension(): String = "normal"
    override fun getOutput(): CameraPostProcessResourceHints = CameraPostProcessResourceHints(2)

    /**
     * The renderer owns the render flow; this class supplies only the strategy and a factory that
     * takes output width and height.
     */
    override fun process(request: CameraModeFilterRequest, context: CaptureRenderer): PostProcessResult =
        context.renderWithStrategy(
            request = request,
            strategy = this,
            renderSpecFactory = ::buildRenderSpec,
        )

    override fun buildRenderSpec(
        outputWidth: Int,
        outputHeight: Int,
    ): NormalCameraRenderSpec {
        // Wider-than-tall outputs get a -90 degree input rotation, so 4000x3000 gives -90, while
        // 3000x4000 and 3000x3000 keep 0.
        val inputRotation = if (outputWidth > outputHeight) {
            -90f
        } else {
            0f
        }

        return NormalCameraRenderSpec(
            stages = listOf(
                GrainStage(ResolutionCurves.coeffsA),
                NullFilter.instance,
                GaussianBlur(0.8126984f),
                PassThroughEffect.INSTANCE,
            ),
            softLightResourceId = "texture.pns_soft_light",
            softLightCrop = Rect(0, 0, 1000, 1500),
            screenResourceId = null,
            inputRotation = inputRotation,
            copyToDisplayP3 = true,
        )
    }
}
