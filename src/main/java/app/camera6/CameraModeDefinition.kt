/*
 * Read-only description of one camera mode: identity, album naming, display text and images,
 * pre-capture settings, post-processing effect, output ratios, LUT choices and capture defaults.
 * Most fields have defaults, so a mode only spells out what differs. The companion supplies a
 * shared ratio list and the default ratio.
 */
package app.camera6

data class CameraModeDefinition(
    val id: String,
    val runtimeCode: String,
    val albumFilenamePrefix: String,
    val name: String,
    val iconAssetName: String,
    val iconUrl: String = "",
    val sceneDescription: String,
    val tags: List<String>,
    val detailDescription: String,
    val sampleImageUrls: List<String>,
    val preCapture: CameraModePreCaptureSpec,
    val postProcess: FilterEffect,
    val supportedOutputRatios: List<OutputRatio> = emptyList(),
    val defaultOutputRatio: OutputRatio = DEFAULT_OUTPUT_RATIO,
    val supportedLuts: List<LutOption> = emptyList(),
    val defaultLutId: String? = null,
    val category: CameraCategory = CameraCategory.Classic,
    val defaultWhiteBalance: WhiteBalanceDefault = WhiteBalanceDefault.DEFAULT,
    val defaultZoom: Float = 0f,
    val defaultUiExposureCompensationEv: Float = 0f,
    val hiddenExposureCompensationOffsetEv: Float = 0f,
    val rawCapturePreferred: Boolean = false,
    // Follows rawCapturePreferred unless given explicitly
    val controlledRawSourcePreferred: Boolean = rawCapturePreferred,
    val processedSourceTextureProfilePreferred: Boolean = false,
    val isEnabled: Boolean = true,
) {
    companion object {
        /**
         * Shared ratio list that modes can reference; supportedOutputRatios does not default to it
         * but to an empty list.
         */
        val DEFAULT_OUTPUT_RATIOS = listOf(
            OutputRatio.FOUR_BY_THREE,
            OutputRatio.ONE_BY_ONE,
            OutputRatio.SIXTEEN_BY_NINE,
        )
        /**
         * Default for defaultOutputRatio; it is also the first entry of DEFAULT_OUTPUT_RATIOS.
         */
        val DEFAULT_OUTPUT_RATIO = OutputRatio.FOUR_BY_THREE
    }
}
