/*
 * Fills a lazy list with two items per theme: a heading and a horizontally scrolling row of
 * material cards. Each row watches its own first visible index and reports that material through
 * onRowScrolled, but only while the outer list behind listState is not scrolling. Card rendering
 * is handed to SelectableItemContent along with uiState, locale and materialContent.
 */
package app.postcard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pelnerex.gallery.GalleryUiState
import pelnerex.gallery.PlayMaterial
import pelnerex.gallery.PlayMaterialTheme
import kotlinx.coroutines.flow.distinctUntilChanged
import java.util.Locale

class MaterialsGalleryBuilder(
    private val groups: List<PlayMaterialTheme>,
    private val locale: Locale,
    private val listState: LazyListState,
    private val onRowScrolled: (PlayMaterialTheme, PlayMaterial) -> Unit,
    private val uiState: GalleryUiState,
    private val materialContent: (PlayMaterialTheme, PlayMaterial) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Item keys are theme.id plus a suffix, so theme ids must be distinct across groups.
        // Duplicate keys in one lazy list make Compose throw.
        groups.forEach { theme ->
            scope.item(key = "${theme.id}:heading") {
                PlayMaterialHeading2(
                    theme = theme,
                    locale = locale
                )
            }
            scope.item(key = "${theme.id}:materials") {
                // Remembered inside the item, so each theme's row keeps its own scroll position
                // while that item stays composed.
                val rowState = rememberLazyListState()
                // Restarts the collector, cancelling the old one, whenever the outer state, this
                // row's state or the theme changes.
                LaunchedEffect(listState, rowState, theme) {
                    // snapshotFlow emits the current index when collection starts, so the first
                    // visible material is reported once if the outer list is still.
                    // distinctUntilChanged drops repeats. getOrNull skips an index with no
                    // material, such as 0 in an empty theme.
                    snapshotFlow { rowState.firstVisibleItemIndex }
                        .distinctUntilChanged()
                        .collect { index ->
                            if (!listState.isScrollInProgress) theme.materials.getOrNull(index)?.let { onRowScrolled(theme, it) }
                        }
                }
                // Fixed 156dp row with 16dp side padding and 12dp gaps. Card keys come from
                // material ids, which must be unique within a theme.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(156.dp),
                    state = rowState,
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    content = {
                        // One card per material, keyed by the material id.
                        val card = SelectableItemContent(theme.materials, uiState, theme, locale, materialContent)
                        items(count = theme.materials.size, key = { index -> theme.materials[index].id }) { index ->
                            with(card) { invoke(index) }
                        }
                    }
                )
            }
        }
    }
}
