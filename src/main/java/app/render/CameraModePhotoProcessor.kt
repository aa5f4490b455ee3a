/*
 * Supplies the render strategy for normal camera modes: process hands the request, this object and
 * buildRenderSpec to the renderer's renderWithStrategy, which drives the render. The other members
 * return fixed labels and resource hints.
 */
package app.render

import android.graphics.Rect
import app.camera6.CameraModeDefinition
import app.image.CaptureRenderer
import gpu.raw.ColorStage
import gpu.raw.GaussianBlur
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ExecutionException
import org.json.JSONException

/**
 * Processing strategy for normal camera mode photos.
 */
class CameraModePhotoProcessor(definition: CameraModeDefinition) : CropFactory {

    private val modeId = definition.id

    override fun getLabel(): String = "CameraModePhotoProcessor"
    override fun getDescription(): String = modeId
    override fun getFileExtension(): String = "normal"

    @Throws(
        IOException::class,
        CloneNotSupportedException::class,
        InterruptedException::class,
        NoSuchAlgorithmException::class,
        ExecutionException::class,
        JSONException::class,
    )
    override fun process(
        request: CameraModeFilterRequest,
        context: CaptureRenderer,
    ): PostProcessResult {
        // Passed as a function reference, so the renderer decides when to build the spec and with
        // which output size.
        return context.renderWithStrategy(request, this, ::buildRenderSpec)
    }

    /**
     * Ignores the output size: every call returns a 1.5 blur then a color stage, soft light
     * cropped to 1000x1500, and no Display P3 copy.
     */
    override fun buildRenderSpec(outputWidth: Int, outputHeight: Int): NormalCameraRenderSpec {
        return NormalCameraRenderSpec(
            stages = listOf(GaussianBlur(1.5f), ColorStage()),
            softLightResourceId = "texture.common_soft_light",
            softLightCrop = Rect(0, 0, 1000, 1500),
            copyToDisplayP3 = false,
        )
    }

    override fun getOutput(): CameraPostProcessResourceHints = CameraPostProcessResourceHints(2)
}
