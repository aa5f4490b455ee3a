@file:JvmName("ModeStripLayout")

package app.camera6

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pixel metrics of the mode sheet's strip for a screen [screenWidth] px wide. Sizes are laid out
 * for a 393dp wide screen and scale down on narrower ones.
 */
fun computeShutterLayout(density: Float, screenWidth: Int): CameraModeListLayoutMetrics {
    val scale = min(1f, screenWidth / density / 393f)
    fun px(dp: Float): Int = (dp * density * scale).roundToInt()
    val itemWidth = px(64f)
    val spacing = px(12f)
    val itemHeight = px(84f)
    val outset = px(4f)
    return CameraModeListLayoutMetrics(
        px(16f),
        spacing,
        itemWidth,
        itemHeight,
        px(100f),
        itemWidth + spacing,
        outset,
        itemWidth + outset * 2,
        itemHeight,
    )
}
