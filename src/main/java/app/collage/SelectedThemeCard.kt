package app.collage

/** One theme card of the collage: its color, and whether it is the active theme. */
data class SelectedThemeCard(val color: RgbColor, val selected: Boolean)
