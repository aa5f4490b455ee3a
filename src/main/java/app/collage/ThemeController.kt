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

    /** A theme chosen by hand: the card after the active one becomes active; null without cards. */
    fun selectNext(): StarCollageThemeState? {
        val cards = snapshot?.cards.orEmpty()
        if (cards.isEmpty()) return null
        activeTheme = cards[(cards.indexOf(activeTheme) + 1) % cards.size]
        selectionMode = SelectionMode.MANUAL
        return buildResult()
    }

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
