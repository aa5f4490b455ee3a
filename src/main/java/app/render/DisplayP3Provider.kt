/*
 * Keeps the application context and a shared Display P3 colour space used to recognise Display P3
 * inputs.
 */
package app.render

import android.content.Context
import android.graphics.ColorSpace

internal class DisplayP3Provider(context: Context) {
    private val appContext = context.applicationContext

    companion object {
        private val DISPLAY_P3: ColorSpace = ColorSpace.get(ColorSpace.Named.DISPLAY_P3)

        /**
         * True when the ids match or the name contains "Display P3" in any case; a null colour
         * space yields false.
         */
        internal fun isDisplayP3(colorSpace: ColorSpace?): Boolean =
            colorSpace?.id == DISPLAY_P3.id ||
                colorSpace?.name?.contains("Display P3", ignoreCase = true) == true
    }
}
