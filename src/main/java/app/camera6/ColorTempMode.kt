package app.camera6

/** Whether the color temperature pad also sets the tint (Both) or only the temperature. */
enum class ColorTempMode {
    Both,
    ColorTempOnly,
}
