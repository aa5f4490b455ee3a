/*
 * Holds the capture metadata of a raw frame: levels, white-balance settings, color matrices, noise
 * data and exposure values, each with a default when absent. computeEffectiveGains turns these
 * fields into four per-channel gains. It starts from the effective or plain color-correction gains
 * and, only for a manual white balance, rescales the last auto gains by how far the manual
 * temperature and tint are from the auto ones. The companion holds an identity matrix, used as the
 * default for the four matrix fields, and a pattern that matches rational or decimal numbers.
 */
package app.codec

data class RawCaptureMetadata(
    val blackLevel: IntArray = intArrayOf(0, 0, 0, 0),
    val whiteLevel: Int = 0,
    val dynamicBlackLevel: FloatArray? = null,
    val dynamicWhiteLevel: Int? = null,
    val colorCorrectionGains: FloatArray = FloatArray(4) { 1f },
    val whiteBalanceMode: String = "",
    val whiteBalanceKelvin: Int? = null,
    val whiteBalanceTint: Int? = null,
    val lastAutoWhiteBalanceGains: FloatArray? = null,
    val lastAutoWhiteBalanceKelvin: Int? = null,
    val lastAutoWhiteBalanceTint: Int? = null,
    val colorCorrectionMatrix: FloatArray = IDENTITY_MATRIX,
    val forwardMatrix: FloatArray = IDENTITY_MATRIX,
    val calibrationTransform1: FloatArray = IDENTITY_MATRIX,
    val calibrationTransform2: FloatArray = IDENTITY_MATRIX,
    val neutralColorPoint: FloatArray? = null,
    val noiseProfile: FloatArray? = null,
    val referenceIlluminant1: Int? = null,
    val referenceIlluminant2: Int? = null,
    val exposureTimeNs: Long? = null,
    val sensitivityIso: Int? = null,
    val timestampNs: Long? = null,
    val sharpnessScore: Double? = null,
    val effectiveColorCorrectionGains: FloatArray? = null,
    val lastAutoEffectiveWhiteBalanceGains: FloatArray? = null,
    val lastAutoEffectiveWhiteBalanceKelvin: Int? = null,
    val lastAutoEffectiveWhiteBalanceTint: Int? = null,
) {
    // Returns baseGains unchanged whenever a required value is missing or invalid, so callers
    // always get an array.
    fun computeEffectiveGains(): FloatArray {
        val baseGains = effectiveColorCorrectionGains ?: colorCorrectionGains
        // Any mode other than "Manual", in any letter case, keeps the camera's gains.
        if (!whiteBalanceMode.equals("Manual", ignoreCase = true)) {
            return baseGains
        }
        val targetKelvin = whiteBalanceKelvin ?: return baseGains
        val targetTint = whiteBalanceTint ?: return baseGains
        // A manual setting near 5500 K with near-zero tint, for example 5540 K and tint -1, counts
        // as neutral and keeps the base gains.
        if (
            kotlin.math.abs(targetKelvin - 5500) <= 50 &&
            kotlin.math.abs(targetTint) <= 1
        ) {
            return baseGains
        }
        // Each design value prefers the effective auto field and falls back to the plain auto
        // field. If neither is set, the base gains are returned.
        val designGains = lastAutoEffectiveWhiteBalanceGains
            ?: lastAutoWhiteBalanceGains
            ?: return baseGains
        val designKelvin = lastAutoEffectiveWhiteBalanceKelvin
            ?: lastAutoWhiteBalanceKelvin
            ?: return baseGains
        val designTint = lastAutoEffectiveWhiteBalanceTint
            ?: lastAutoWhiteBalanceTint
            ?: return baseGains
        // Four finite, positive gains are needed, because indices 0 to 3 are scaled below.
        if (
            designGains.size < 4 ||
            designGains.any { !it.isFinite() || it <= 0f }
        ) {
            return baseGains
        }

        // Derive the manual gains from the last auto white balance gains, scaled by the
        // temperature and tint difference between the manual and the auto setting.
        val safeTargetKelvin = targetKelvin.coerceIn(1_800, 9_800)
        val safeDesignKelvin = designKelvin.coerceIn(1_800, 9_800)
        val safeTargetTint = targetTint.coerceIn(-50, 50)
        val safeDesignTint = designTint.coerceIn(-50, 50)
        val temperatureSpan = 0.55f
        // Example: a target of 6600 K against a design of 5500 K gives (1.2 - 1) * 0.55 = 0.11.
        // Red then rises to 1.11 and blue falls to 0.89.
        val temperatureAmount =
            (((safeTargetKelvin.toFloat() / safeDesignKelvin.toFloat()) - 1f) * temperatureSpan)
                .coerceIn(-0.45f, 0.45f)
        // Example: a target tint of 10 against a design tint of 0 gives 0.2. Red then gains 0.008,
        // blue loses 0.008, and green becomes 1 - 0.012 = 0.988.
        val tintAmount = (safeTargetTint - safeDesignTint).toFloat() / 50f
        val faceMagentaAmount = tintAmount * 0.04f
        val redMultiplier = (1f + temperatureAmount + faceMagentaAmount).coerceIn(0.55f, 1.75f)
        val greenMultiplier = (1f - tintAmount * 0.06f).coerceIn(0.85f, 1.15f)
        val blueMultiplier = (1f - temperatureAmount - faceMagentaAmount).coerceIn(0.55f, 1.75f)
        // Indices 1 and 2 both take the green multiplier, and each final gain is kept between 0.25
        // and 8.
        return floatArrayOf(
            (designGains[0] * redMultiplier).coerceIn(0.25f, 8f),
            (designGains[1] * greenMultiplier).coerceIn(0.25f, 8f),
            (designGains[2] * greenMultiplier).coerceIn(0.25f, 8f),
            (designGains[3] * blueMultiplier).coerceIn(0.25f, 8f),
        )
    }

    companion object {
        /**
         * A 3 by 3 identity matrix stored as nine values, shared as the default by the four matrix
         * fields.
         */
        val IDENTITY_MATRIX = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

        // Matches a rational "N/D" or a plain decimal number.
        val RATIONAL_PATTERN =
            Regex(
                "[-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?\\s*/\\s*[-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?|" +
                    "[-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?",
            )
    }
}
