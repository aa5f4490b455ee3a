package app.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val DarkPrimary = Color(0xFFFF869B)
val DarkSecondary = Color(0xFF25252A)
val DarkTertiary = Color(0xFFF2F2F2)

val LightPrimary = Color(0xFFFF869B)
val LightSecondary = Color(0xFFF2F2F2)
val LightTertiary = Color(0xFF25252A)

val AppTypography = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.5.sp
    )
)

/** The app's Compose colours: the pink accent, the dark pages and surfaces. */
object ColorPalette {
    val accent = Color(0xFFFF869B)
    /** The page colour that text-light screens are laid on. */
    val primary = Color(0xFF121218)
    val background = Color(0xFF121218)
    val surfaceColor = Color(0xFF121218)
    val buttonBackground = Color(0xFFFF869B)
}

/** Colours of the login pages: accent is their page background, secondary their cards. */
object LumaQColors {
    val accent = Color(0xFF121218)
    val secondary = Color(0xFF25252A)
}
