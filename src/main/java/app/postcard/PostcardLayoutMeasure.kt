/*
 * Measures and places a horizontally centred update card in a SubcomposeLayout. Header and notes
 * are first composed at their natural heights, and those heights fix the card's vertical metrics;
 * the remaining slots are then composed at fixed sizes and placed. Notes taller than their share
 * are shown in a fixed-height slot bound to the scroll state, with a fade slot added near their
 * bottom. The layout reports the card's bottom edge as its height rather than the incoming
 * maximum.
 */
package app.postcard

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.ComposeLambda
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

class PostcardLayoutMeasure(
    @JvmField val title: String,
    @JvmField val subtitle: String,
    @JvmField val notes: String,
    @JvmField val scrollState: ScrollState,
    @JvmField val isSaved: Boolean,
    @JvmField val isLoading: Boolean,
    @JvmField val onPrimaryClick: () -> Unit,
    @JvmField val onSecondaryClick: () -> Unit,
) : Function2<SubcomposeMeasureScope, Constraints, MeasureResult> {

    override fun invoke(scope: SubcomposeMeasureScope, incomingConstraints: Constraints): MeasureResult = with(scope) {
        // The card is at most 400 dp wide and leaves at least 32 dp on each side; at density 1 and
        // maxWidth 360 this gives a card width of 296 and an inner width of 264.
        val cardWidth = minOf(400.dp.roundToPx(), (incomingConstraints.maxWidth - 64.dp.roundToPx()).coerceAtLeast(0))
        val innerWidth = (cardWidth - 32.dp.roundToPx()).coerceAtLeast(0)
        // Only the width is fixed; the default unbounded height lets header and notes report their
        // natural heights.
        val measureConstraints = Constraints(minWidth = innerWidth, maxWidth = innerWidth)
        // Each subcompose call uses its own FileUtils slot, since a slot id may be composed only
        // once per measure pass.
        val headerMeasurable = subcompose(FileUtils.Header) {
            ComposeLambda(title, subtitle, 4)()
        }.single()
        val notesMeasurable = subcompose(FileUtils.NaturalNotes) {
            UpdateNotes(notes, false)
        }.single()
        val headerPlaceable = headerMeasurable.measure(measureConstraints)
        val naturalNotesPlaceable = notesMeasurable.measure(measureConstraints)
        // The card keeps a minimum height and a capped top gap, then grows with the notes up to its maximum height.
        val availableHeight = incomingConstraints.maxHeight.coerceAtLeast(0)
        val minContentHeight = 290.dp.roundToPx().coerceAtMost(availableHeight)
        // Example at density 1 with 800 px available: minimum 290, top gap min(160, 510) = 160,
        // maximum min(420, 640) = 420. A 60 px header gives a fixed part of 188, 300 px of notes
        // give 488 clamped to 420, so notesHeight is 232 and the fade is needed.
        val cardTop = 160.dp.roundToPx().coerceAtMost((availableHeight - minContentHeight).coerceAtLeast(0))
        val maxContentHeight = 420.dp.roundToPx().coerceAtMost((availableHeight - cardTop).coerceAtLeast(0))
        val fixedContentHeight = 128.dp.roundToPx() + headerPlaceable.height
        val contentHeight = (fixedContentHeight + naturalNotesPlaceable.height).coerceIn(minContentHeight, maxContentHeight)
        val notesHeight = (contentHeight - fixedContentHeight).coerceAtLeast(0)
        val metrics = PostcardLayoutMetrics(
            cardTop,
            contentHeight,
            cardTop + contentHeight,
            notesHeight,
            naturalNotesPlaceable.height > notesHeight,
        )
        val cardMeasurable = subcompose(FileUtils.Card) {
            app.relight.appUpdateCardBackground()
        }.single()
        val cardPlaceable = cardMeasurable.measure(Constraints.fixed(cardWidth, metrics.contentHeight))
        val illustrationMeasurable = subcompose(FileUtils.Illustration) {
            app.relight.appUpdateIllustration()
        }.single()
        // The illustration is fixed at 297 by 238 dp; placed with its top 218 dp above the card
        // bottom, it extends 20 dp below the card.
        val illustrationPlaceable = illustrationMeasurable.measure(Constraints.fixed(297.dp.roundToPx(), 238.dp.roundToPx()))
        val notesPlaceable = subcompose(FileUtils.Notes) {
            ComposeLambda(scrollState, notes, 5)()
        }.single().measure(Constraints.fixed(innerWidth, metrics.notesHeight))
        val actionsPlaceable = subcompose(FileUtils.Actions) {
            UpdateActions(isSaved, isLoading, onPrimaryClick, onSecondaryClick)
        }.single().measure(Constraints.fixed(innerWidth, 48.dp.roundToPx()))
        val fadePlaceable = if (metrics.needsFade) {
            subcompose(FileUtils.Fade) {
                app.relight.appUpdateActionsFade()
            }.single().measure(Constraints.fixed(cardWidth, 20.dp.roundToPx()))
        } else {
            null
        }

        // The card is centred horizontally, and its content is inset 16 dp from the card's left
        // edge.
        val cardLeft = (incomingConstraints.maxWidth - cardWidth) / 2
        val cardX = cardLeft + 16.dp.roundToPx()
        val headerY = metrics.cardTop + 30.dp.roundToPx()
        val bodyY = headerY + headerPlaceable.height + 18.dp.roundToPx()
        val actionsY = metrics.totalHeight - 16.dp.roundToPx() - actionsPlaceable.height

        layout(incomingConstraints.maxWidth, metrics.totalHeight) {
            cardPlaceable.place(cardLeft, metrics.cardTop)
            illustrationPlaceable.place(
                cardLeft + 124.dp.roundToPx(),
                metrics.cardTop + metrics.contentHeight - 218.dp.roundToPx(),
            )
            headerPlaceable.place(cardX, headerY)
            notesPlaceable.place(cardX, bodyY)
            // The 20 dp fade starts 12 dp above the end of the notes area, so it covers the notes'
            // last 12 dp.
            fadePlaceable?.place(cardLeft, bodyY + metrics.notesHeight - 12.dp.roundToPx())
            actionsPlaceable.place(cardX, actionsY)
        }
    }
}

/** Slot ids of the subcompositions that [PostcardLayoutMeasure] places. */
enum class FileUtils { Header, NaturalNotes, Card, Illustration, Notes, Actions, Fade }

/** Vertical positions and sizes worked out by [PostcardLayoutMeasure], in pixels. */
data class PostcardLayoutMetrics(
    val cardTop: Int,
    val contentHeight: Int,
    val totalHeight: Int,
    val notesHeight: Int,
    val needsFade: Boolean,
)
