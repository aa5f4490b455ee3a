/*
 * Fixed colors: three opaque ARGB values, white at 52% alpha and the palette's surface color.
 */
package app.relight.debug

import androidx.compose.ui.graphics.Color
import app.theme.ColorPalette

object ThemeColors2 {
    val primaryColor = Color(0xFF25252A)
    val secondaryColor = Color(0xFFF2F2F2)
    val disabledWhite = Color.White.copy(alpha = 0.52f)
    val surfaceColor = ColorPalette.surfaceColor
    val errorColor = Color(0xFFFF453A)
}
