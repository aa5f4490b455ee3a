/*
 * Renders one material card in a lazy list for a fixed theme. A card shows progress only when the
 * gallery's preparing identity matches both this theme and this material. While anything is
 * preparing, every card is disabled.
 */
package app.postcard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pelnerex.gallery.GalleryUiState
import pelnerex.gallery.PlayMaterial
import pelnerex.gallery.PlayMaterialTheme
import localization.pickLocalizedText
import java.util.Locale

class SelectableItemContent(
    private val items: List<PlayMaterial>,
    private val selection: GalleryUiState,
    private val targetState: PlayMaterialTheme,
    private val locale: Locale,
    private val onItemClick: (PlayMaterialTheme, PlayMaterial) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        val preparing = selection.preparingIdentity
        val selected =
            preparing?.themeId == targetState.id &&
                preparing?.materialId == item.id
        GalleryMaterialCard(
            material = item,
            showProgress = selected,
            enabled = preparing == null,
            label = item.nameZh.pickLocalizedText(item.nameEn, locale),
            onClick = { onItemClick(targetState, item) },
        )
    }
}
