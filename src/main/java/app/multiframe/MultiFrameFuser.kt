/*
 * Fuses an aligned frame set into one bitmap, using Mertens fusion for CONTINUOUS and a per-pixel
 * similarity-weighted average for SINGLE. Frames whose size differs from the reference are dropped
 * first, and if fewer than two frames remain the reference is returned unchanged. Each result
 * carries the aligner's metadata plus fusion keys. Native or runtime failures in the Mertens path
 * fall back to the reference with a recorded reason.
 */
package app.multiframe

import android.util.Log
import app.codec.LinearRawBitmap
import app.util.Logger
import kotlin.math.max
import kotlin.math.min

class MultiFrameFuser {
    private val mertensBackend = MertensBackend()

    fun fuse(alignedFrameSet: AlignedFrameSet, mode: CameraPolicy): FusionResult {
        val frames = alignedFrameSet.frames
        val metadata = alignedFrameSet.metadata
        val reference = alignedFrameSet.reference

        // A one-frame set, as produced by every aligner fallback, skips fusion entirely.
        if (frames.size <= 1) {
            return FusionResult(
                bitmap = reference,
                status = FusionStatus.REFERENCE_ONLY,
                metadata = metadata + mapOf("fusion_status" to "reference_only")
            )
        }

        // Keeping only frames with the reference's dimensions satisfies MertensBackend's size
        // requirement and keeps pixel indices in step in the weighted average.
        val sameSizeFrames = frames.filterTo(ArrayList()) { candidate ->
            candidate.width == reference.width && candidate.height == reference.height
        }
        return when (mode) {
            CameraPolicy.CONTINUOUS -> {
                // For example, two frames where one has a different size leave one usable frame,
                // so the reference is returned.
                if (sameSizeFrames.size <= 1) {
                    FusionResult(
                        bitmap = reference,
                        status = FusionStatus.REFERENCE_ONLY,
                        metadata = metadata + mapOf("fusion_status" to "reference_only")
                    )
                } else try {
                    // The reported frame count is taken after size filtering, not from the input.
                    FusionResult(
                        bitmap = mertensBackend.merge(sameSizeFrames),
                        status = FusionStatus.FUSED,
                        metadata = metadata + mapOf(
                            "fusion_status" to "fused",
                            "fusion_mode" to "mertens",
                            "fusion_frame_count" to sameSizeFrames.size.toString()
                        )
                    )
                } catch (error: UnsatisfiedLinkError) {
                    // Logging failures are ignored so the fallback result is still returned.
                    try {
                        Logger.log(Log.WARN, "MultiFrameFuser", "mertens: OpenCV native runtime is unavailable.", error)
                    } catch (ignored: RuntimeException) {
                    }
                    // Only the merge call reaches these handlers; the fallback reuses the set's
                    // original reference and metadata.
                    fallbackFusion(alignedFrameSet, "opencv_native_error")
                } catch (error: RuntimeException) {
                    try {
                        Logger.log(Log.WARN, "MultiFrameFuser", "mertens: OpenCV MergeMertens failed.", error)
                    } catch (ignored: RuntimeException) {
                    }
                    fallbackFusion(alignedFrameSet, "backend_exception")
                }
            }
            CameraPolicy.SINGLE -> {
                // ownerfade is the same list as sameSizeFrames, so this check matches the
                // CONTINUOUS branch.
                val ownerfade = sameSizeFrames
                if (ownerfade.size <= 1) {
                    FusionResult(
                        bitmap = reference,
                        status = FusionStatus.REFERENCE_ONLY,
                        metadata = metadata + mapOf("fusion_status" to "reference_only")
                    )
                } else {
                    // The mean Rec. 709 luma of the reference sets how tolerant the weighting is
                    // to colour differences.
                    val referencePixels = reference.pixels
                    val outputPixels = FloatArray(referencePixels.size)
                    var lumaMeanAccumulator = 0f
                    var sampleCount = 0
                    for (i in 0 until referencePixels.size step 3) {
                        val r = referencePixels[i]
                        val g = referencePixels[i + 1]
                        val b = referencePixels[i + 2]
                        val luma = 0.2126f * r + 0.7152f * g + 0.0722f * b
                        lumaMeanAccumulator += luma
                        sampleCount++
                    }
                    // An empty pixel array gives a mean of 0.5 instead of a division by zero.
                    val lumaMean = if (sampleCount == 0) 0.5f else lumaMeanAccumulator / sampleCount

                    // Sigma grows with the square root of the mean luma, clamped to [0.01, 0.1].
                    val lumaMeanRoot = kotlin.math.sqrt(max(0f, lumaMean))
                    // For example, a mean luma of 0.25 gives sqrt 0.5 times 0.05 = 0.025; a mean
                    // of 0.01 gives 0.005, which is raised to 0.01; a mean of 4 or more gives 0.1.
                    val sigma = min(0.1f, lumaMeanRoot * 0.05f).coerceAtLeast(0.01f)
                    for (i in 0 until referencePixels.size step 3) {
                        val refR = referencePixels[i]
                        val refG = referencePixels[i + 1]
                        val refB = referencePixels[i + 2]
                        var weightedR = refR
                        var weightedG = refG
                        var weightedB = refB
                        // The reference pixel always enters with weight 1, so totalWeight is at
                        // least 1 and the divisions below never divide by zero.
                        var totalWeight = 1f

                        // Index 0 of the filtered list is never read here; the reference
                        // contributes through the initial weight of 1 instead.
                        for (frameIdx in 1 until sameSizeFrames.size) {
                            val framePixels = sameSizeFrames[frameIdx].pixels
                            val frameR = framePixels[i]
                            val frameG = framePixels[i + 1]
                            val frameB = framePixels[i + 2]

                            // Calculate weight based on similarity to reference frame
                            val dr = frameR - refR
                            val dg = frameG - refG
                            val db = frameB - refB
                            val colorDistanceSq = dr * dr + dg * dg + db * db
                            // Gaussian weight on squared RGB distance: with sigma 0.025 the
                            // denominator is 0.00125, so a squared distance of 0.00125 weighs
                            // exp(-1), about 0.37, and an identical pixel weighs 1.
                            val weight = kotlin.math.exp(-colorDistanceSq / (2f * sigma * sigma))

                            weightedR += frameR * weight
                            weightedG += frameG * weight
                            weightedB += frameB * weight
                            totalWeight += weight
                        }

                        // Each channel becomes the weighted mean of the reference and the other
                        // frames at this pixel.
                        outputPixels[i] = weightedR / totalWeight
                        outputPixels[i + 1] = weightedG / totalWeight
                        outputPixels[i + 2] = weightedB / totalWeight
                    }
                    // Records the sigma used and the filtered frame count next to the aligner's
                    // keys.
                    FusionResult(
                        bitmap = LinearRawBitmap(reference.width, reference.height, outputPixels),
                        status = FusionStatus.FUSED,
                        metadata = metadata + mapOf(
                            "fusion_status" to "fused",
                            "fusion_mode" to "weighted_average",
                            "fusion_frame_count" to sameSizeFrames.size.toString(),
                            "fusion_sigma" to sigma.toString(),
                            "fusion_weight_metric" to "rgb_vector_norm"
                        )
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Labels the fallback with fusion_mode mertens because it is only called from the
         * CONTINUOUS branch; keys on the right of the map plus override same-named aligner keys.
         */
        private fun fallbackFusion(alignedFrameSet: AlignedFrameSet, reason: String): FusionResult {
            return FusionResult(
                bitmap = alignedFrameSet.reference,
                status = FusionStatus.REFERENCE_ONLY,
                metadata = alignedFrameSet.metadata + mapOf(
                    "fusion_status" to "reference_only",
                    "fusion_mode" to "mertens",
                    "fusion_fallback_reason" to reason
                )
            )
        }
    }
}
