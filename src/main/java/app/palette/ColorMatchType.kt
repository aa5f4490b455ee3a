package app.palette

/** Where the postcard palette cards came from. */
enum class ColorMatchType {
    AUTO,
    MANUAL,
    FALLBACK,
}
