/*
 * Shared color constants for the debug screens, each a fixed value or taken from ColorPalette.
 */
package app.relight.debug

import androidx.compose.ui.graphics.Color
import app.theme.ColorPalette

object AppColors {
    val primary = ColorPalette.primary
    val primaryVariant = Color(0xFF25252A)
    val error = Color(0xFFF2F2F2)
    /**
     * Same base color as onSurfaceDisabled, differing only in alpha: 0.62 here, 0.38 there.
     */
    val onPrimaryDisabled = Color(0xFFF2F2F2).copy(alpha = 0.62f)
    val onSurfaceDisabled = Color(0xFFF2F2F2).copy(alpha = 0.38f)
    val surfaceOverlay = Color.White.copy(alpha = 0.08f)
    val surfaceOverlayStrong = Color.White.copy(alpha = 0.12f)
}
