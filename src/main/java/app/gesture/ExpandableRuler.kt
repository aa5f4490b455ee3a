package app.gesture

import kotlin.math.floor

/**
 * Horizontal positions, in dp, of [count] thumbnails that are 32 dp wide collapsed and 44 dp fully
 * expanded ([sizes] gives the expansion by index), 8 dp apart. Offset 0 is the centre of the first
 * thumbnail; [itemOffset] adds half of [viewportDp] so that it is measured from the strip's left
 * edge when the first thumbnail is centred.
 */
class ExpandableRuler(
    private val count: Int,
    private val viewportDp: Float,
    private val sizes: Map<Int, Float>,
) {
    private val positions = FloatArray(count).also { positions ->
        for (index in 1 until count) positions[index] = positions[index - 1] + span(index - 1)
    }

    private fun width(index: Int): Float = 32f + 12f * (sizes[index] ?: 0f)

    /** Distance between the centres of [index] and the thumbnail after it. */
    private fun span(index: Int): Float = width(index) / 2f + 8f + width(index + 1) / 2f

    fun itemOffset(index: Int): Float = viewportDp / 2f + positions[index]

    /** Centre distance between the two thumbnails around a fractional index. */
    fun itemSpanAt(fractionalIndex: Float): Float = span(baseIndex(fractionalIndex))

    fun fractionalOffset(fractionalIndex: Float): Float {
        if (count == 0) return 0f
        val base = baseIndex(fractionalIndex)
        return positions[base] + (fractionalIndex - base) * span(base)
    }

    fun fractionalIndexAt(offset: Float): Float {
        if (count == 0) return 0f
        var base = 0
        while (base < count - 2 && offset >= positions[base + 1]) base++
        return base + (offset - positions[base]) / span(base)
    }

    // The segment that holds the index; positions past either end extend the edge segment.
    private fun baseIndex(fractionalIndex: Float): Int =
        floor(fractionalIndex).toInt().coerceIn(0, (count - 2).coerceAtLeast(0))
}
