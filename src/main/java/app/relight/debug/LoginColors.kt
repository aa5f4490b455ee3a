/*
 * Groups four colors: two from LumaQColors, one fixed ARGB value and white at 50% alpha.
 */
package app.relight.debug

import androidx.compose.ui.graphics.Color
import app.theme.LumaQColors

object LoginColors {
    val accentColor = LumaQColors.accent
    val linkColor = Color(0xFFF2F2F2)
    val translucentWhite = Color.White.copy(alpha = 0.5f)
    val secondaryColor = LumaQColors.secondary
}
