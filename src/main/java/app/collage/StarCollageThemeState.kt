/*
 * Theme snapshot; equals compares the scores array by identity, not contents.
 */
package app.collage

data class StarCollageThemeState(
    val cards: List<SelectedThemeCard>,
    val scores: DoubleArray,
    val activeTheme: RgbColor?,
    val selectionMode: SelectionMode,
    val didResetForSceneChange: Boolean
)
