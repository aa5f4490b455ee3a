package animal.collage.snapshot

/** The color space of a creative working image's pixels. */
enum class CreativeColorSpace {
    SRGB,
}
