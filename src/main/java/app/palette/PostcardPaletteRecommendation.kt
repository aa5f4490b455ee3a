/*
 * Carries the colours chosen by extractPalette and whether they came from AUTO matching or
 * FALLBACK.
 */
package app.palette

data class PostcardPaletteRecommendation(@JvmField val cards: List<Int>, @JvmField val source: ColorMatchType)
