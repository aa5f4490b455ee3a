/*
 * Renders one category tab in a lazy list. It looks up the item at the given index, compares its
 * id with the selected category id in the gallery state, and draws a clickable box whose bottom
 * bar and text styling follow that selection.
 */
package app.postcard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pelnerex.gallery.GalleryUiState
import pelnerex.gallery.PlayMaterialCategory
import localization.pickLocalizedText
import java.util.Locale

class ClickableItemContent(
    private val items: List<PlayMaterialCategory>,
    private val selection: GalleryUiState,
    private val onClick: (PlayMaterialCategory) -> Unit,
    private val locale: Locale,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items; an out-of-range index throws.
        val item = items[index]
        // Selection is an exact id match, so categories sharing an id would all show as selected.
        val selected = item.id == selection.selectedCategoryId
        Box(
            modifier =
                Modifier
                    .widthIn(min = 56.dp)
                    .height(48.dp)
                    .drawBehind(BottomBarDrawer(selected))
                    .clickable { onClick(item) },
            contentAlignment = Alignment.Center,
        ) {
            // Selection changes only the colour alpha (full versus 60%) and the weight, and
            // maxLines keeps long localized names on one line.
            Text(
                text = item.nameZh.pickLocalizedText(item.nameEn, locale),
                fontSize = 14.sp,
                color = if (selected) Color.White else Color.White.copy(alpha = 0.6f),
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}
