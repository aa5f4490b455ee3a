/*
 * Maps Bitmap.CompressFormat ordinals to switch case numbers once at class load: PNG to 1, JPEG to
 * 2, and every other format to 0, the default branch.
 */
package app.render;

import android.graphics.Bitmap;

/* Switch lookup table for Bitmap.CompressFormat values. */
public abstract class CompressFormatMap {
    public static final int[] $SwitchMap$android$graphics$Bitmap$CompressFormat;

    static {
        int[] mapping = new int[Bitmap.CompressFormat.values().length];
        // Each entry is guarded, so a format missing at runtime leaves its slot 0 instead of
        // failing class loading.
        try {
            mapping[Bitmap.CompressFormat.PNG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Bitmap.CompressFormat.JPEG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$android$graphics$Bitmap$CompressFormat = mapping;
    }
}
