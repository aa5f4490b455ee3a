/*
 * Renders one lazy-list item as an upload thumbnail for the URI at the given index, passing the
 * shared enabled flag and a click handler bound to that URI.
 */
package app.relight.debug

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class UriItemRenderer(
    private val uris: List<Uri>,
    private val enabled: Boolean,
    private val onClick: (Uri) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within uris, otherwise this throws IndexOutOfBoundsException.
        val uri = uris[index]
        FeedbackComposables.UploadThumbnail(
            uri = uri,
            enabled = enabled,
            onClick = { onClick(uri) },
        )
    }
}
