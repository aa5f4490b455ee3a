/*
 * Holds RGB white-balance gains together with a label for their source.
 */
package app.codec

internal data class DngWhiteBalanceOverride(
    val rgbGains: FloatArray,
    val source: String = "huawei_effective_rggb_metadata",
)
