/*
 * When enabled, draws a white pill 20dp wide and 2dp tall, centered horizontally, with its top
 * 10dp above the bottom edge. When disabled it draws nothing.
 */
package app.postcard

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

private val SelectedIndicatorColor = Color.White

class BottomBarDrawer(
    private val enabled: Boolean
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        if (!enabled) return
        val pillWidth = drawScope.run { 20.dp.toPx() }
        // The 1dp corner radius is half the 2dp height, so the ends are fully round. At density 2
        // on a 300px-wide area the pill is 40px wide and starts at x 130.
        drawScope.drawRoundRect(
            color = SelectedIndicatorColor,
            topLeft = Offset(
                (drawScope.size.width - pillWidth) / 2f,
                drawScope.size.height - drawScope.run { 10.dp.toPx() }
            ),
            size = androidx.compose.ui.geometry.Size(
                pillWidth,
                drawScope.run { 2.dp.toPx() }
            ),
            cornerRadius = CornerRadius(drawScope.run { 1.dp.toPx() })
        )
    }
}
