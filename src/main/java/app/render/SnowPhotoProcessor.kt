package app.render

import android.graphics.Rect
import app.camera6.CameraModeDefinition
import app.image.CaptureRenderer
import app.stage.BypassGradedFrame
import app.stage.KernelPreset
import app.stage.OutdoorRenderRange
import app.stage.PassThrough
import app.stage.PreviewRenderRange

class SnowPhotoProcessor(definition: CameraModeDefinition) : LocalProcessor {
    private val definitionId: String
    private val hints: CameraPostProcessResourceHints

    override val label: String
        get() = "CameraModePhotoProcessor"

    override val description: String
        get() = definitionId

    override fun process(request: CameraModeFilterRequest, renderer: CaptureRenderer): PostProcessResult {
        return renderer.renderWithStrategy(request, this, ::buildRenderSpec)
    }

    /**
     * Width and height are ignored; the stages, texture and 1000x1500 rect are the same for every
     * capture.
     */
    override fun buildRenderSpec(bitmapWidth: Int, bitmapHeight: Int): NormalCameraRenderSpec {
        return NormalCameraRenderSpec(
            listOf(
                PreviewRenderRange(KernelPreset.BlurKernel3),
                BypassGradedFrame,
                PassThrough,
                OutdoorRenderRange,
            ),
            "texture.snow_soft_light",
            Rect(0, 0, 1000, 1500),
            "aux.snow_highlight_shadow",
            0.0f,
            true,
        )
    }

    override val fileExtension: String
        get() = "normal"

    override val output: CameraPostProcessResourceHints
        get() = hints

    init {
        definitionId = definition.id
        // Prewarms the post LUT and names the same auxiliary LUT the render spec uses.
        hints = CameraPostProcessResourceHints(prewarmPostLut = true, auxiliaryLutId = "aux.snow_highlight_shadow")
    }
}
