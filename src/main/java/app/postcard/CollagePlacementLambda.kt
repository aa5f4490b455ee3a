/*
 * Placement step for a subcomposed card layout. Once measuring has fixed every child's size and
 * the offsets passed in, invoke puts the background, title, two bottom items, the optional close
 * button and the footer at those offsets. Every call uses placeRelative, so x positions mirror in
 * right-to-left layouts.
 */
package app.postcard

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal class CollagePlacementLambda(
    private val backgroundPlaceable: Placeable,
    private val constraints: Constraints,
    private val titlePlaceable: Placeable,
    private val titleX: Int,
    private val titleMetrics: AppUpdateLayout,
    private val bottomLeftPlaceable: Placeable,
    private val leftColumnX: Int,
    private val leftRowY: Int,
    private val bottomRightPlaceable: Placeable,
    private val rightRowY: Int,
    private val closeButtonPlaceable: Placeable?,
    private val footerY: Int,
    private val measureScope: SubcomposeMeasureScope,
    private val footerPlaceable: Placeable,
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        with(placementScope) {
            // Horizontally centered within the maximum width.
            backgroundPlaceable.placeRelative((constraints.maxWidth - backgroundPlaceable.width) / 2, 0)
            titlePlaceable.placeRelative(titleX, titleMetrics.cardTop)
            bottomLeftPlaceable.placeRelative(leftColumnX, leftRowY)
            bottomRightPlaceable.placeRelative(leftColumnX, rightRowY)
            // When present, the close button shares the title's x and sits 32 dp above the
            // footer's top, converted to pixels with the measure scope's density.
            closeButtonPlaceable?.placeRelative(
                x = titleX,
                y = footerY - with(measureScope) { 32.dp.roundToPx() },
            )
            footerPlaceable.placeRelative(leftColumnX, footerY)
        }
    }
}
