/*
 * Holds one RAW develop mode's output color space and tuning amounts, and derives a fingerprint
 * from them. The fixed and field-based key=value lines are joined with newlines and encoded as
 * UTF-8. They are then hashed with SHA-256, and each byte becomes two lowercase hex digits, giving
 * 64 characters.
 */
package app.codec

import java.security.MessageDigest

/**
 * The fingerprint is computed once, when the object is constructed, and copy() builds a new one.
 * Because it sits in the class body, it takes no part in equals() or hashCode(). nativeModeCode is
 * not hashed. Floats appear as Kotlin prints them, so 0.5f gives "baselineExposure=0.5".
 */
data class RawDevelopProfile(
    val modeId: String,
    val nativeModeCode: Int,
    val outputColorSpace: String,
    val baselineExposure: Float,
    val shadowBias: Float,
    val boostShadowAmount: Float,
    val colorNoiseReductionAmount: Float,
    val localToneMapAmount: Float,
    val extendedDynamicRangeAmount: Float,
) {
    // SHA-256 hex digest of the full developer parameter set.
    val fingerprint: String =
        listOf(
            "algorithm=lumaq-dng-developer-v2-candidate",
            "mode=$modeId",
            "decoder=version8DNG",
            "scale=1",
            "exposure=0",
            "baselineExposure=$baselineExposure",
            "boostAmount=0",
            "shadowBias=$shadowBias",
            "boostShadowAmount=$boostShadowAmount",
            "luminanceNoiseReductionAmount=0",
            "colorNoiseReductionAmount=$colorNoiseReductionAmount",
            "sharpnessAmount=0",
            "contrastAmount=0",
            "detailAmount=0",
            "moireReductionAmount=0",
            "localToneMapAmount=$localToneMapAmount",
            "highlightRecovery=true",
            "lensCorrection=false",
            "draftMode=false",
            "gamutMapping=true",
            "extendedDynamicRangeAmount=$extendedDynamicRangeAmount",
            "outputColorSpace=$outputColorSpace",
        ).joinToString("\n").toByteArray(Charsets.UTF_8).let { bytes ->
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        }
}
