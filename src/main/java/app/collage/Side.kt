package app.collage

/** The half of the card a star slot or a finger group lies in. */
enum class Side {
    LEFT,
    RIGHT,
}
