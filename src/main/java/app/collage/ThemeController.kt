package app.collage

import app.tracking.PaletteTracker

/** The collage theme: the tracked palette, its last snapshot, the active theme and how it was chosen. */
class ThemeController {
    @JvmField
    val tracker = PaletteTracker()

    @JvmField
    var snapshot: StarCollagePaletteSnapshot? = null

    @JvmField
    var activeTheme: RgbColor? = null

    @JvmField
    var selectionMode = SelectionMode.AUTOMATIC

    /** The theme state to show: the snapshot's cards, with the active theme's card selected. */
    fun buildResult(): StarCollageThemeState {
        val current = snapshot
        return StarCollageThemeState(
            cards = current?.cards.orEmpty().map { SelectedThemeCard(it, it == activeTheme) },
            scores = current?.scores ?: DoubleArray(0),
            activeTheme = activeTheme,
            selectionMode = selectionMode,
            didResetForSceneChange = current?.didResetForSceneChange ?: false,
        )
    }
}
