/*
 * Fixed colors for the debug screens: primary and accent come from ColorPalette, and the rest are
 * constant greys or translucent white.
 */
package app.relight.debug

import androidx.compose.ui.graphics.Color
import app.theme.ColorPalette

object PaletteColors {
    val primaryText = ColorPalette.primary
    val background = Color(0xFFF2F2F2)
    val disabledColor = Color.White.copy(alpha = 0.50f)
    val accent = ColorPalette.accent
    val borderColor = Color(0xFF25252A)
    val dividerColor = Color.White.copy(alpha = 0.08f)
}
