/*
 * A second color set, taking primary and accent from ColorPalette and fixing the greys and a
 * translucent white overlay.
 */
package app.relight.debug

import androidx.compose.ui.graphics.Color
import app.theme.ColorPalette

object ThemeColors {
    val primaryText = ColorPalette.primary
    val secondaryText = Color(0xFF25252A)
    val backgroundColor = Color(0xFFF2F2F2)
    val overlayColor = Color.White.copy(alpha = 0.52f)
    val accent = ColorPalette.accent
}
