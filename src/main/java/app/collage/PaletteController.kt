/*
 * Throttles palette analyses and turns them into theme results: accepted samples are normalized,
 * compared against a baseline kept in themeController.tracker, and the resulting snapshot may
 * change the active theme before a result is built. A result is returned only when it differs from
 * lastResult or marks a scene reset; otherwise, and for disabled, throttled or non-finite input,
 * the answer is null.
 */
package app.collage

import io.flutter.plugin.editing.a_2
import kotlin.math.abs

class PaletteController {
    @JvmField val themeController = ThemeController()
    @JvmField val sampleGate = a_2(12, false)
    @JvmField var lastResult: StarCollageThemeState? = null
    @JvmField var enabled = false

    fun analyze(analysis: StarCollagePaletteAnalysis, timestampSeconds: Double): StarCollageThemeState? {
        if (!enabled) return null
        if (!timestampSeconds.isFinite()) return null
        // Samples less than 0.12 s after the last accepted timestamp are dropped; the timestamp is
        // stored before the checks below run.
        val previous = sampleGate.b_4 as Double?
        if (previous != null && timestampSeconds < previous + 0.12) return null
        sampleGate.b_4 = timestampSeconds
        val proportions = analysis.proportions
        val previousCards = themeController.snapshot?.cards
        val tracker = themeController.tracker
        // Bad proportions (wrong size, negative, non-finite or all zero) or a timestamp earlier
        // than the tracker's last one throw IllegalArgumentException instead of returning null.
        require(proportions.size == RgbColor.entries.size)
        for (value in proportions) {
            require(value.isFinite() && value >= 0.0)
        }
        val sum = proportions.sum()
        require(sum > 0.0)
        val normalized = DoubleArray(proportions.size) { index -> proportions[index] / sum }
        require(timestampSeconds.isFinite())
        val lastTimestamp = tracker.lastTimestamp as Double?
        require(lastTimestamp == null || timestampSeconds >= lastTimestamp)
        tracker.lastTimestamp = timestampSeconds
        val baseline = tracker.baseline as DoubleArray?
        val snapshot: StarCollagePaletteSnapshot
        if (baseline == null) {
            tracker.baseline = normalized
            tracker.topThree = RgbColor.entries
                .sortedWith(
                    compareByDescending<RgbColor> { normalized[it.ordinal] }
                        .thenBy { it.ordinal }
                )
                .take(3)
                .toMutableList()
            snapshot = tracker.snapshot(normalized, false)
        } else {
            // Sum of absolute differences, from 0 to 2: baseline [0.5, 0.5, 0] against [0.3, 0.5,
            // 0.2] gives 0.4, which reaches 0.35 and raises the streak.
            var distance = 0.0
            for (index in normalized.indices) {
                distance += abs(normalized[index] - baseline[index])
            }
            // The baseline is replaced only after two consecutive strongly differing samples.
            val streak = if (distance >= 0.35) tracker.changeStreak + 1 else 0
            tracker.changeStreak = streak
            if (streak >= 2) {
                tracker.baseline = normalized
                tracker.topThree = RgbColor.entries
                    .sortedWith(
                        compareByDescending<RgbColor> { normalized[it.ordinal] }
                            .thenBy { it.ordinal }
                    )
                    .take(3)
                    .toMutableList()
                tracker.changeStreak = 0
                snapshot = tracker.snapshot(normalized, true)
            } else {
                // Until a change is confirmed, cards keep coming from the old baseline, not from
                // this sample.
                snapshot = tracker.snapshot(baseline, false)
            }
        }
        themeController.snapshot = snapshot
        // In automatic mode the first card becomes active only on the first snapshot or after a
        // scene reset, so otherwise the active theme stays as it was.
        if (themeController.selectionMode == SelectionMode.AUTOMATIC && (previousCards == null || snapshot.didResetForSceneChange)) {
            themeController.activeTheme = snapshot.cards.firstOrNull()
        }
        val result = themeController.buildResult()
        val previousResult = lastResult
        // lastResult changes only when a result is returned, so suppressed duplicates are compared
        // against the last one emitted.
        if (previousResult != null &&
            !result.didResetForSceneChange &&
            previousResult.cards == result.cards &&
            previousResult.activeTheme == result.activeTheme &&
            previousResult.selectionMode == result.selectionMode
        ) {
            return null
        }
        lastResult = result
        return result
    }
}
