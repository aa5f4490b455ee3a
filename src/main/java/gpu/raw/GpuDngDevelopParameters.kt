/*
 * Immutable value holding the settings for one GPU DNG develop: numeric amounts, flags, pass plan
 * and output color space.
 */
package gpu.raw

data class GpuDngDevelopParameters(
    val modeId: String,
    val exposureMultiplier: Float,
    val simpleChromaMix: Float,
    val shadowBoost: Float,
    val localToneMapAmount: Float,
    val convertSrgbToDisplayP3: Boolean,
    val passPlan: ChromaMethod,
    val outputColorSpace: DevelopColorSpace,
    val adaptiveLuminanceDenoiseEnabled: Boolean,
)
