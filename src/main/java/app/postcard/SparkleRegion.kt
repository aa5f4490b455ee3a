package app.postcard

/** The quarter of the photo that a retro sparkle seed belongs to. */
enum class SparkleRegion { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
