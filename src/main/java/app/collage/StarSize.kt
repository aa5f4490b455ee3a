package app.collage

/** A collage star's size: [factor] is its diameter on a card 400 wide. */
enum class StarSize(@JvmField val factor: Float) {
    EXTRA_SMALL(14f),
    SMALL(20f),
    MEDIUM(28f),
    LARGE(38f),
    EXTRA_LARGE(50f),
}
