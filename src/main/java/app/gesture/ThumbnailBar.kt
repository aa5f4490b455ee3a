/*
 * Hosts the large album view in a ComposeView and feeds it three observable states: records,
 * selected id and comparison flag. setState writes each state only when its value differs, so
 * recomposition follows real changes. Pager events come back through PagerCallback instances bound
 * to this bar. hasSelection, set by one of them, suppresses page-settled reports while true.
 */
package app.gesture

import android.view.View
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import app.imaging.RelightSupport
import app.filter.PolaroidRecord
import app.image.DispatchingRefFunction

class ThumbnailBar(
    val composeView: ComposeView,
    val onPageSettled: (String) -> Unit,
    val onThumbnailSelected: (String) -> Unit,
    val onCompareDown: (String) -> Unit,
    val onCompareUp: () -> Unit,
    val onCompareClick: (String) -> Unit,
    val onAction: (String, String) -> Unit,
    val onDragDismiss: () -> Unit
) {
    /**
     * Set by the selection-active callback. While true, settled pages are not forwarded.
     */
    var hasSelection = false
    /** Follows a photo dragged down to dismiss the large view. */
    val dragView: View get() = composeView
    val dismissDispatcher: () -> Unit get() = onDragDismiss
    val records = mutableStateOf<List<PolaroidRecord>>(emptyList())
    val selectedId = mutableStateOf<String?>(null)
    val comparing = mutableStateOf(false)

    init {
        composeView.setContent {
            PolaroidAlbumLargeMode(
                records = records.value,
                selectedId = selectedId.value,
                comparing = comparing.value,
                onPageSettled = PagerCallback(this@ThumbnailBar, 0),
                onSelected = PagerCallback(this@ThumbnailBar, 1),
                onSelectionActiveChanged = PagerCallback(this@ThumbnailBar, 2),
                onCompareDown = onCompareDown,
                onCompareUp = onCompareUp,
                onTapCompare = onCompareClick,
                onAction = onAction,
                onDragDismissProgress = DispatchingRefFunction.bind(this@ThumbnailBar, 16) as (Float) -> Unit,
                onDragDismissReleased = DispatchingRefFunction.bind(this@ThumbnailBar, 17) as (Boolean) -> Unit,
            )
        }
    }

    fun setState(selection: String?, records: List<PolaroidRecord>, focusComparing: Boolean) {
        val nextRecords = records.toList()
        // Lists are compared by content key. Equal keys keep the existing list object and its
        // record instances.
        if (
            this.records.value
                .map(RelightSupport::contentKey) !=
            nextRecords.map(RelightSupport::contentKey)
        ) {
            this.records.value = nextRecords
        }
        // A selection not found in the records falls back to the first record's id, or to null
        // when there are none. For example, "x" with records a and b becomes a.
        val nextSelection = selection?.takeIf { id -> nextRecords.any { it.id == id } }
            ?: nextRecords.firstOrNull()?.id
        if (selectedId.value != nextSelection) {
            selectedId.value = nextSelection
        }
        if (comparing.value != focusComparing) {
            comparing.value = focusComparing
        }
    }

}
