/*
 * Holds packed ARGB colour values for the debug screens, set once when the class loads; the accent
 * and content values are copied from LumaQColors.
 */
package app.relight.debug;

import androidx.compose.ui.graphics.ColorKt;

import app.relight.debug.theme.LumaQColors;

public abstract class AppColors2 {

    public static final long accentColor = LumaQColors.accent;

    public static final long darkSurfaceColor;

    public static final long contentColor;

    static {
        ColorKt.Color(4294111986L);
        darkSurfaceColor = ColorKt.Color(4280624426L);
        contentColor = LumaQColors.content;
    }
}
