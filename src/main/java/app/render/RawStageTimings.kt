/*
 * Collects per-stage RAW render durations in milliseconds and turns them into string metadata. The
 * fields are mutable so each stage can be filled in separately. toMap formats each value with two
 * decimals in the US locale, so 3.14159 becomes "3.14" with a dot separator, and rawJpegEncodeMs
 * is always reported as "deferred".
 */
package app.render

import java.util.Locale

data class RawStageTimings(
    var rawSourceSelectMs: Double = 0.0,
    var rawCanvasFitMs: Double = 0.0,
    var rawAssetLoadMs: Double = 0.0,
    var rawStyleApplyMs: Double = 0.0,
    var rawOrientationMs: Double = 0.0,
    var rawMirrorMs: Double = 0.0
) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "rawSourceSelectMs" to formatMs(rawSourceSelectMs),
            "rawCanvasFitMs" to formatMs(rawCanvasFitMs),
            "rawAssetLoadMs" to formatMs(rawAssetLoadMs),
            "rawStyleApplyMs" to formatMs(rawStyleApplyMs),
            "rawOrientationMs" to formatMs(rawOrientationMs),
            "rawMirrorMs" to formatMs(rawMirrorMs),
            "rawJpegEncodeMs" to "deferred"
        )
    }

    companion object {
        fun formatMs(value: Double): String {
            return String.format(Locale.US, "%.2f", value)
        }
    }
}
