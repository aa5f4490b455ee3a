/*
 * Processing step whose behaviour is picked by an integer variant. Variant 0 returns the request's
 * source bitmap untouched with fixed metadata, and every other value delegates to
 * renderer.renderRawCapture with a filter effect. Label and file extension split the same way.
 * Description and resource hints are the definition id and the default hints whatever the variant.
 */
package app.render

import app.camera6.CameraModeDefinition
import app.camera6.FilterEffect
import app.image.CaptureRenderer

// variant 0 passes the source through; 1 is CCDR, 2 is FUJI_R, anything else STREET_R.
class RawPipelineStrategy(definition: CameraModeDefinition, private val variant: Int) : ProcessingStep {
    private val definitionId: String
    private val hints: CameraPostProcessResourceHints

    override fun getLabel(): String = when (variant) {
            0 -> "OriginalPostProcessStrategy"
            1 -> "RawCapturePipeline"
            2 -> "RawCapturePipeline"
            else -> "RawCapturePipeline"
        }

    override fun getDescription(): String = when (variant) {
            0 -> definitionId
            1 -> definitionId
            2 -> definitionId
            else -> definitionId
        }

    override fun getFileExtension(): String = when (variant) {
            0 -> "none"
            1 -> "raw"
            2 -> "raw"
            else -> "raw"
        }

    /**
     * Every branch returns the same hints, so the listed cases 1 to 3 change nothing, and variant
     * 0 lands in else.
     */
    override fun getOutput(): CameraPostProcessResourceHints = when (variant) {
            1 -> hints
            2 -> hints
            3 -> hints
            else -> hints
        }

    override fun process(request: CameraModeFilterRequest, renderer: CaptureRenderer): PostProcessResult {
        // Variant 3, like any negative or larger value, reaches the else branch and renders with
        // STREET_R.
        return when (variant) {
            // No filter runs here, so the timing entry is stored as the string "0.00".
            0 -> PostProcessResult(
                bitmap = request.sourceBitmap,
                metadata = mapOf(
                    "pipelineKind" to "none",
                    "renderer" to "OriginalPostProcessStrategy",
                    "strategy" to this::class.java.simpleName,
                    "filterProcessMs" to "0.00",
                ),
            )
            1 -> renderer.renderRawCapture(request, this, FilterEffect.CCDR)
            2 -> renderer.renderRawCapture(request, this, FilterEffect.FUJI_R)
            else -> renderer.renderRawCapture(request, this, FilterEffect.STREET_R)
        }
    }

    init {
        // All four branches assign identical values, so the variant never changes the stored id or
        // hints.
        when (variant) {
            1 -> {
                definitionId = definition.id
                hints = CameraPostProcessResourceHints.DEFAULT
            }
            2 -> {
                definitionId = definition.id
                hints = CameraPostProcessResourceHints.DEFAULT
            }
            3 -> {
                definitionId = definition.id
                hints = CameraPostProcessResourceHints.DEFAULT
            }
            else -> {
                definitionId = definition.id
                hints = CameraPostProcessResourceHints.DEFAULT
            }
        }
    }
}
