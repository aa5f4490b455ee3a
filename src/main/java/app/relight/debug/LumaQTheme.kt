package app.relight.debug

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.theme.ColorPalette

/** Text on the dark pages. */
val LumaQTextPrimary = Color(0xFFF2F2F2)

/** The translucent card behind input fields. */
val LumaQGlass = Color.White.copy(alpha = 0.08f)

/** Outlines of cards and fields. */
val LumaQDivider = Color.White.copy(alpha = 0.12f)

/** The accent of cursors and the submit button. */
val LumaQAccentPale = ColorPalette.accent

object LumaQDimens {
    /** Gap between the "code sent" hint and the bottom of the OTP page. */
    val SentHintBottomPadding = 24.dp
}
