package app.filter

/** What a decoded album image is displayed as; part of the display cache key. */
enum class ImageKind {
    THUMBNAIL,
    DISPLAY,
    COMPARISON,
}
