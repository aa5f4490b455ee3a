/*
 * Describes one camera mode's post-processing as a fixed render spec and leaves the rendering to
 * CaptureRenderer. process passes buildRenderSpec as a callback, so the renderer decides when to
 * ask for the spec.
 */
package app.render

import android.graphics.Rect
import app.camera6.CameraModeDefinition
import app.image.CaptureRenderer
import gpu.raw.ContrastCurveStage
import gpu.raw.GaussianBlur

internal class NormalCameraProcessor2 (definition: CameraModeDefinition) : CropFactory {

    override fun getDescription(): String = definitionId

    private val definitionId = definition.id

    override fun getLabel(): String = "CameraModePhotoProcessor"
    override fun getOutput() = CameraPostProcessResourceHints(2)
    override fun getFileExtension(): String = "normal"


    override fun buildRenderSpec(
        width: Int,
        height: Int
    ): NormalCameraRenderSpec {
        // Width and height are ignored: every call yields the same 1000x1500 soft-light crop, a
        // blur followed by a contrast curve, and no Display P3 copy.
        return NormalCameraRenderSpec(
            softLightCrop = Rect(0, 0, 1000, 1500),
            stages = listOf(
                GaussianBlur(3.675f),
                ContrastCurveStage()
            ),
            softLightResourceId = "texture.happy_soft_light",
            copyToDisplayP3 = false,
            )
    }

    override fun process(request: CameraModeFilterRequest, context: CaptureRenderer): PostProcessResult {
        return context.renderWithStrategy(request, this, ::buildRenderSpec)
    }

}
