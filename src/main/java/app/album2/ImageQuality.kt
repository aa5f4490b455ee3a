package app.album2

/** How far a preview page's image has loaded; a higher level is a better image. */
enum class ImageQuality(val level: Int) { NONE(0), PLACEHOLDER(1), PREVIEW(2), FINAL(3) }
