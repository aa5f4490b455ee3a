package app.collage

/** Whether the collage theme follows the palette (AUTOMATIC) or a color the user picked. */
enum class SelectionMode {
    AUTOMATIC,
    MANUAL,
}
