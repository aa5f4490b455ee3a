/*
 * Holds a fixed set of Compose colors: two reuse AppColors entries, and the others are literal or
 * translucent white.
 */
package app.relight.debug

import androidx.compose.ui.graphics.Color

internal object SelroDexColors {
    val topBarColor = AppColors.primary
    val accentColor = Color(0xFFF2F2F2)
    val contentColor = AppColors.error
    val mutedTextColor = Color.White.copy(alpha = 0.50f)
    val buttonColor = Color(0xFF25252A)
    val overlayColor = Color.White.copy(alpha = 0.08f)
}
