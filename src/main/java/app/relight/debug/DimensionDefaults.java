package app.relight.debug;

import androidx.compose.ui.unit.Dp;

public abstract class DimensionDefaults {
    /**
     * Dp is a value class, so this constant is a raw float of 19 dp.
     */
    public static final float iconSize = Dp.constructor_impl(19);
}
