package app.collage

/**
 * The star collage theme colors. [cb] and [cr] are the color's a and b channels in OpenCV's 8-bit
 * Lab (offset by 128), which PaletteAnalyzer matches pixels against.
 */
enum class RgbColor(val cb: Int, val cr: Int) {
    RED(208, 195),
    ORANGE(152, 207),
    YELLOW(112, 221),
    GREEN(76, 178),
    CYAN(80, 114),
    BLUE(207, 20),
    PURPLE(187, 92),
    PINK(153, 132),
}
