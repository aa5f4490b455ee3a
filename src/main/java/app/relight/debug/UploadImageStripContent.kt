/*
 * Composable callable that shows the upload images in a full-width horizontal lazy row. Compact
 * mode lowers the start padding from 16 to 14 dp and the item spacing from 10 to 9 dp.
 */
package app.relight.debug

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class UploadImageStripContent(
    val images: List<Uri>,
    val onAdd: () -> Unit,
    val onSelect: (Uri) -> Unit,
    val compact: Boolean,
) {
    @Composable
    operator fun invoke() {
        val images: List<Uri> = images
        val onAdd: () -> Unit = onAdd
        val onSelect: (Uri) -> Unit = onSelect
        val compact: Boolean = compact
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = if (compact) 14.dp else 16.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 9.dp else 10.dp),
            content = remember(images, compact, onSelect, onAdd) {
                UploadImageStripItems(images, onAdd, onSelect, compact)
            },
        )
    }
}
