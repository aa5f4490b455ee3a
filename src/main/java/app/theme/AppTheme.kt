/*
 * Chooses a Material 3 color scheme and wraps content in MaterialTheme with it and AppTypography.
 * Device-derived dynamic colors are used when requested and supported; otherwise one of two fixed
 * schemes built from the app's color constants applies.
 */
package app.theme

import android.os.Build
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Built once; only primary, secondary and tertiary are set, and the other roles keep the library
 * defaults.
 */
val darkColorScheme: ColorScheme = darkColorScheme(
    primary = DarkPrimary,
    secondary = DarkSecondary,
    tertiary = DarkTertiary
)

val lightColorScheme: ColorScheme = lightColorScheme(
    primary = LightPrimary,
    secondary = LightSecondary,
    tertiary = LightTertiary
)

object AppTheme {
    @JvmStatic
    @Composable
    fun applyTheme(
        darkTheme: Boolean,
        dynamicColor: Boolean,
        content: @Composable () -> Unit
    ) {
        val colorScheme = when {
            // VERSION_CODES.S is API 31; below it dynamicColor is ignored.
            dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                val context = LocalContext.current
                if (darkTheme) dynamicDarkColorScheme(context)
                else dynamicLightColorScheme(context)
            }
            darkTheme -> darkColorScheme
            else -> lightColorScheme
        }

        MaterialTheme(
            colorScheme = colorScheme,
            typography = AppTypography,
            content = content
        )
    }
}
