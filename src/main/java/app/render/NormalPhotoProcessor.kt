package app.render

import android.graphics.Rect
import app.camera6.CameraModeDefinition
import app.image.CaptureRenderer
import app.stage.ChannelGrading
import app.stage.LooseCanvasBlend
import app.stage.PassThrough
import app.stage.TextureBlend

class NormalPhotoProcessor(definition: CameraModeDefinition) : LocalProcessor {
    private val definitionId: String
    private val hints: CameraPostProcessResourceHints

    override val label: String
        get() = "CameraModePhotoProcessor"

    override val description: String
        get() = definitionId

    override fun process(request: CameraModeFilterRequest, renderer: CaptureRenderer): PostProcessResult {
        // The builder is passed by reference, so the renderer decides when to call it and with
        // which dimensions.
        return renderer.renderWithStrategy(request, this, ::buildRenderSpec)
    }

    /**
     * Width and height are ignored: every capture gets the same four stages, a fixed 1000x1500
     * rect and no auxiliary LUT.
     */
    override fun buildRenderSpec(bitmapWidth: Int, bitmapHeight: Int): NormalCameraRenderSpec {
        return NormalCameraRenderSpec(
            listOf(
                TextureBlend(),
                PassThrough,
                ChannelGrading(),
                LooseCanvasBlend,
            ),
            "texture.sky_soft_light",
            Rect(0, 0, 1000, 1500),
            null,
            0.0f,
            false,
        )
    }

    override val fileExtension: String
        get() = "normal"

    override val output: CameraPostProcessResourceHints
        get() = hints

    init {
        definitionId = definition.id
        // Prewarms the post LUT but names no auxiliary LUT, unlike the snow processor.
        hints = CameraPostProcessResourceHints(prewarmPostLut = true)
    }
}
