/*
 * Turns an ARGB pixel buffer into three colours taken from the fixed PALETTE. Non-transparent
 * pixels with enough CIELAB chroma are grouped by k-means on their a/b coordinates. Each cluster
 * is then ranked by its size and by how close its pixels lie to the image centre. Each of the top
 * three clusters is mapped to a palette index through ColorMath. Images with too few saturated
 * pixels get DEFAULT_PALETTE with a FALLBACK source instead.
 */
package app.palette

import kotlin.math.abs
import kotlin.math.min

/** Recommends three postcard palette colours from the dominant chroma clusters of an image. */
object PaletteExtractor {
    /**
     * Fixed set of packed ARGB colours. extractPalette only ever returns entries of this list, and
     * selectCards in the controller rejects any card that is not in it.
     */
    @JvmField
    val PALETTE =
        listOf(
            -10706706,
            -7615418,
            -163971,
            -4796597,
            -159826,
            -85409,
            -4088581,
            -30639,
            -209050,
            -10235944,
            -14846827,
            -10191811,
            -6934232,
            -2599350,
            -4958161,
            -13268570,
            -10257002,
            -8101564,
            -3498195,
        )

    /**
     * The fallback cards are three fixed entries of PALETTE, so PALETTE must have at least 13
     * elements.
     */
    @JvmField
    val DEFAULT_PALETTE: List<Int> = listOf(PALETTE[10], PALETTE[11], PALETTE[12])

    // CIELAB (D65) coordinates of the palette colours.
    private val LAB_PALETTE: List<DoubleArray> =
        PALETTE.map { color ->
            val r = srgbToLinear(color ushr 16 and 0xFF)
            val g = srgbToLinear(color ushr 8 and 0xFF)
            val b = srgbToLinear(color and 0xFF)
            val fx = labPivot((0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / 0.95047)
            val fy = labPivot(0.2126729 * r + 0.7151522 * g + 0.072175 * b)
            val fz = labPivot((0.0193339 * r + 0.119192 * g + 0.9503041 * b) / 1.08883)
            doubleArrayOf(116.0 * fy - 16.0, (fx - fy) * 500.0, (fy - fz) * 200.0)
        }

    private const val CLUSTER_COUNT = 5
    private const val CLUSTER_MAX_ITERS = 20
    private const val SAT_MIN = 15.0
    private const val RECOMMEND_COUNT = 3

    /** CIELAB companding function f(t). */
    fun labPivot(value: Double): Double {
        // Above (6/29)^3 the cube root is used; below it the linear segment t·(29/6)²/3 + 4/29
        // applies, and both give about 0.2069 at the threshold. Example: 0.001 gives 0.001 × 7.787
        // + 0.1379 ≈ 0.1457.
        if (value > 0.008856451679035631) {
            return Math.cbrt(value)
        }
        return value * 841.0 / 108.0 + 0.13793103448275862
    }

    /** Converts an 8-bit sRGB channel to linear light. */
    fun srgbToLinear(channel: Int): Double {
        // Scales 0–255 to 0–1; values up to 0.04045 use the linear toe and larger ones use the 2.4
        // power curve. Example: channel 128 → 0.502 → ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216;
        // channel 10 → 0.0392 / 12.92 ≈ 0.003.
        val value = channel / 255.0
        if (value <= 0.04045) {
            return value / 12.92
        }
        return Math.pow((value + 0.055) / 1.055, 2.4)
    }

    @JvmStatic
    fun extractPalette(
        pixels: IntArray,
        width: Int,
        height: Int,
    ): PostcardPaletteRecommendation {
        // Pixels are row-major with exactly width × height entries, so an empty image is rejected
        // here and never reaches the 5% check.
        require(width > 0 && height > 0 && pixels.size == width * height)
        require(PALETTE.size >= RECOMMEND_COUNT)

        // Parallel scratch arrays sized for every pixel. Only the first validCount slots get
        // filled, each holding the source index and the L, a and b of one kept pixel.
        val validIndices = IntArray(pixels.size)
        val valL = DoubleArray(pixels.size)
        val valA = DoubleArray(pixels.size)
        val valB = DoubleArray(pixels.size)
        var validCount = 0

        // Pixels with alpha 0 are skipped; any other alpha counts.
        pixels.forEachIndexed { index, pixel ->
            if (((pixel ushr 24) and 0xFF) != 0) {
                val lab = ColorMath.rgbToLab(pixel)
                val chroma2 = lab[1] * lab[1] + lab[2] * lab[2]
                // Keeps pixels whose chroma √(a²+b²) is at least 15, compared in squared form so
                // no square root is needed. For example, a = 9 and b = 12 give 81 + 144 = 225 ≥
                // 225, so the pixel is kept.
                if (chroma2 >= SAT_MIN * SAT_MIN) {
                    validIndices[validCount] = index
                    valL[validCount] = lab[0]
                    valA[validCount] = lab[1]
                    valB[validCount] = lab[2]
                    validCount++
                }
            }
        }

        // Too few saturated pixels: fall back to the default cards.
        if (validCount * 20 < pixels.size) {
            // At least one pixel in 20 must be kept, so a 100×100 image needs 500 saturated
            // pixels. This also ensures validCount > 0 before kMeansClusters divides by it.
            return PostcardPaletteRecommendation(
                cards = DEFAULT_PALETTE,
                source = ColorMatchType.FALLBACK,
            )
        }

        // Clusters only on a and b, so lightness never splits a cluster; the result can hold fewer
        // than CLUSTER_COUNT centres.
        val clusters =
            kMeansClusters(
                count = validCount,
                valA = valA,
                valB = valB,
                k = CLUSTER_COUNT,
                maxIters = CLUSTER_MAX_ITERS,
            )
        val centerA = DoubleArray(clusters.size) { clusters[it][0] }
        val centerB = DoubleArray(clusters.size) { clusters[it][1] }

        val counts = IntArray(clusters.size)
        val posScores = IntArray(clusters.size)
        val sumL = DoubleArray(clusters.size)
        val sumA = DoubleArray(clusters.size)
        val sumB = DoubleArray(clusters.size)

        // Runs over the kept pixels, assigns each to its nearest final centre, and tallies per
        // cluster the pixel count, the summed position weight and the summed L, a and b.
        for (clusterIndex in 0 until validCount) {
            val pixelIndex = validIndices[clusterIndex]
            val nearest =
                ColorMath.nearestIndex(
                    valA[clusterIndex],
                    valB[clusterIndex],
                    centerA,
                    centerB,
                    clusters.size,
                )
            counts[nearest]++

            val x = pixelIndex % width
            val y = pixelIndex / width
            require(x in 0 until width)
            require(y in 0 until height)

            // dx and dy are twice the distance of the pixel centre from the image centre, which
            // keeps the test in integers for both odd and even sizes.
            val dx = abs(2 * x + 1 - width)
            val dy = abs(2 * y + 1 - height)
            val center =
                when {
                    // Weight is 10 inside the central half in both directions, 7 inside the
                    // central three quarters, and 3 elsewhere. With width 100: x = 30 gives dx =
                    // 39 (78 ≤ 100, inner); x = 15 gives dx = 69 (276 ≤ 300, middle); x = 5 gives
                    // dx = 89 (outer).
                    dx * 2 <= width && dy * 2 <= height -> 10
                    dx * 4 <= width * 3 && dy * 4 <= height * 3 -> 7
                    else -> 3
                }
            posScores[nearest] += center
            sumL[nearest] += valL[clusterIndex]
            sumA[nearest] += valA[clusterIndex]
            sumB[nearest] += valB[clusterIndex]
        }

        // Builds one candidate per cluster from the mean L, a and b of its pixels, each rounded to
        // four places. The mean b is passed last, after index, count and score.
        val finalCandidates =
            clusters.indices
                .map { clusterIndex ->
                    val n = counts[clusterIndex]
                    val score = posScores[clusterIndex]
                    Candidate(
                        ColorMath.roundTo4Places(sumL[clusterIndex] / n),
                        ColorMath.roundTo4Places(sumA[clusterIndex] / n),
                        clusterIndex,
                        n,
                        score,
                        ColorMath.roundTo4Places(sumB[clusterIndex] / n),
                    )
                }.sortedWith { left, right -> buildComparator().compare(left, right) }

        // Palette entries are converted with the same ColorMath.rgbToLab that was used for the
        // pixels.
        val paletteLab = PALETTE.map { ColorMath.rgbToLab(it) }
        val selected = ArrayList<Int>(RECOMMEND_COUNT)
        // Each of the up to three best clusters is matched to a palette index. findBestCandidate
        // gets its own copy of the Lab list together with the indices chosen so far.
        for (candidate in finalCandidates.take(RECOMMEND_COUNT)) {
            selected.add(
                ColorMath.findBestCandidate(
                    candidate,
                    ArrayList(paletteLab),
                    selected,
                ),
            )
        }
        // With fewer than three clusters, the remaining slots are filled by matching the top
        // cluster again. This happens, for example, when every kept pixel shares one a/b value.
        while (selected.size < RECOMMEND_COUNT) {
            selected.add(
                ColorMath.findBestCandidate(
                    finalCandidates.first(),
                    ArrayList(paletteLab),
                    selected,
                ),
            )
        }

        // Indices from findBestCandidate are turned back into PALETTE colours.
        return PostcardPaletteRecommendation(
            cards = selected.map { PALETTE[it] },
            source = ColorMatchType.AUTO,
        )
    }

    private fun kMeansClusters(
        count: Int,
        valA: DoubleArray,
        valB: DoubleArray,
        k: Int,
        maxIters: Int,
    ): List<DoubleArray> {
        val chosenIndices = mutableListOf<Int>()
        // Means are taken over the first count entries only, because the arrays are sized for all
        // pixels and the slots beyond count are unused.
        val meanA = valA.take(count).sum() / count
        val meanB = valB.take(count).sum() / count
        // The first seed is the kept pixel closest in a/b to the mean.
        val firstIndex =
            (0 until count).minWithOrNull { left, right ->
                val dl = valA[left] - meanA
                val da = valB[left] - meanB
                val dr = valA[right] - meanA
                val db = valB[right] - meanB
                (dl * dl + da * da).compareTo(dr * dr + db * db)
            } ?: 0
        chosenIndices.add(firstIndex)

        // Farthest-point seeding of the remaining centres.
        val seedCount = min(k, count)
        // Each round adds the pixel whose squared a/b distance to its nearest chosen seed is the
        // largest.
        while (chosenIndices.size < seedCount) {
            var bestD = -1.0
            var bestIndex = -1
            for (candidateIndex in 0 until count) {
                val minDist =
                    chosenIndices
                        .map { selected ->
                            val da = valA[candidateIndex] - valA[selected]
                            val db = valB[candidateIndex] - valB[selected]
                            da * da + db * db
                        }.minOrNull() ?: Double.POSITIVE_INFINITY
                if (minDist > bestD) {
                    bestD = minDist
                    bestIndex = candidateIndex
                }
            }
            // A best distance of 0 means every pixel coincides with a seed, so seeding stops
            // early. For example, two distinct chroma values yield only two centres.
            if (bestD <= 0) {
                break
            }
            chosenIndices.add(bestIndex)
        }

        var centerCount = chosenIndices.size
        // The arrays are sized k and padded with the last seed, but only the first centerCount
        // entries are ever read.
        val centroidA =
            DoubleArray(k) { index ->
                valA[chosenIndices[min(index, chosenIndices.lastIndex)]]
            }
        val centroidB =
            DoubleArray(k) { index ->
                valB[chosenIndices[min(index, chosenIndices.lastIndex)]]
            }

        // Starting every assignment at -1 makes the first pass count as a change.
        val assignments = IntArray(count) { -1 }

        var iter = 0
        while (iter < maxIters) {
            val counts = IntArray(centerCount)
            val sumA = DoubleArray(centerCount)
            val sumB = DoubleArray(centerCount)
            var changed = false

            // Assignment step: each pixel goes to its nearest live centre, and its a/b is added to
            // that centre's sums for the update.
            for (pixelIndex in 0 until count) {
                val idx =
                    ColorMath.nearestIndex(
                        valA[pixelIndex],
                        valB[pixelIndex],
                        centroidA,
                        centroidB,
                        centerCount,
                    )
                if (assignments[pixelIndex] != idx) {
                    changed = true
                }
                assignments[pixelIndex] = idx
                counts[idx]++
                sumA[idx] += valA[pixelIndex]
                sumB[idx] += valB[pixelIndex]
            }

            // Recompute centres, dropping empty clusters.
            var nextIndex = 0
            for (i in 0 until centerCount) {
                val n = counts[i]
                if (n == 0) {
                    changed = true
                    continue
                }
                // Rounding the means to four places lets tiny floating-point drift compare equal,
                // so the loop can stop.
                val newA = ColorMath.roundTo4Places(sumA[i] / n)
                val newB = ColorMath.roundTo4Places(sumB[i] / n)
                // Live centres are packed down to nextIndex. Moving a centre or changing its value
                // marks the pass as changed.
                if (nextIndex != i || newA != centroidA[i] || newB != centroidB[i]) {
                    changed = true
                }
                centroidA[nextIndex] = newA
                centroidB[nextIndex] = newB
                nextIndex++
            }

            // When clusters vanished, the indices shifted, so stored assignments are cleared
            // rather than compared against the new numbering.
            if (nextIndex != centerCount) {
                centerCount = nextIndex
                for (i in assignments.indices) {
                    if (assignments[i] != -1) {
                        assignments[i] = -1
                    }
                }
            }
            // Stops once a pass changes no assignment and no centre, or after maxIters passes.
            if (!changed) {
                break
            }
            iter++
        }

        // Returns [a, b] pairs for the surviving centres only.
        val clusters = ArrayList<DoubleArray>(centerCount)
        for (i in 0 until centerCount) {
            clusters.add(doubleArrayOf(centroidA[i], centroidB[i]))
        }
        return clusters
    }

    /**
     * Sorts in descending order. Counts that differ by more than 4:3 decide first (70 vs 100: 280
     * < 300, so 100 ranks first). Otherwise, position scores that differ by more than 3:2 decide.
     * After that come exact count, exact score and finally the lower index.
     */
    private fun buildComparator(): Comparator<Candidate> =
        Comparator { a, b ->
            when {
                a.count * 4 < b.count * 3 -> 1
                b.count * 4 < a.count * 3 -> -1
                a.score * 3 < b.score * 2 -> 1
                b.score * 3 < a.score * 2 -> -1
                a.count != b.count -> b.count - a.count
                a.score != b.score -> b.score - a.score
                else -> a.index - b.index
            }
        }
}
