/*
 * Traces the outline as one closed path in pixels, converting its dp sizes through the given
 * density, and ignores layout direction.
 */
package app.postcard

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Rounded rectangle whose top edge dips into a V-shaped notch at its center.
object TicketNotchShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        with(density) {
            // Capping the radius at half the width keeps the two top corners from crossing: at 24
            // px wide with a 32 px radius, the radius becomes 12.
            val radius = 16.dp.toPx().coerceAtMost(size.width / 2f)
            val notchHeight = 12.5f.dp.toPx()
            val centerX = size.width / 2f
            val path = Path().apply {
                moveTo(radius, 0f)
                lineTo(centerX, notchHeight)
                lineTo(size.width - radius, 0f)
                // Corners are quadratic curves with the corner point as control, close to circular
                // arcs but not exact.
                quadraticTo(size.width, 0f, size.width, radius)
                lineTo(size.width, size.height - radius)
                quadraticTo(size.width, size.height, size.width - radius, size.height)
                lineTo(radius, size.height)
                quadraticTo(0f, size.height, 0f, size.height - radius)
                lineTo(0f, radius)
                quadraticTo(0f, 0f, radius, 0f)
                close()
            }
            return Outline.Generic(path)
        }
    }
}
