/*
 * Keeps the application context and exposes one shared extended sRGB color space.
 */
package app.render

import android.content.Context
import android.graphics.ColorSpace

class ColorSpaceHolder(context: Context) {
    val appContext = context.applicationContext

    companion object {
        val srgbColorSpace: ColorSpace = ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB)
    }
}
