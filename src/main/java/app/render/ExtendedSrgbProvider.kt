/*
 * Keeps the application context and caches the extended sRGB colour space once in its companion.
 */
package app.render

import android.content.Context
import android.graphics.ColorSpace

internal class ExtendedSrgbProvider(context: Context) {
    private val appContext = context.applicationContext

    companion object {
        private val EXTENDED_SRGB: ColorSpace = ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB)
    }
}
