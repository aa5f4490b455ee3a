package app.render

import android.graphics.ColorSpace

/** Colour space a mode's post-develop input is materialized in. */
enum class WorkingColorSpace(val colorSpace: ColorSpace) {
    ExtendedSrgb(ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB)),
    DisplayP3(ColorSpace.get(ColorSpace.Named.DISPLAY_P3)),
}
