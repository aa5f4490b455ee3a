/*
 * The composable keeps no state of its own: the caller owns the records, the selection and the
 * comparing flag, and gets back every settle, selection, press and action through the lambdas.
 * Each child Android view is built once in its factory. Its update block runs again on every
 * recomposition, so the pager and strip are refreshed from the latest selectedId and records. The
 * compare button and the four actions read selectedId and do nothing while it is null.
 */
package app.gesture

import ai.ellalin.lumaq.R
import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.filter.PolaroidRecord

/**
 * The album's large view: a photo pager over a thumbnail strip, with a hold-to-compare button and
 * the record actions ("timestamp", "relight", "save", "share") for the selected photo. The pager is
 * a [PhotoPagerView] kept in step by [PagerAction]; dragging a photo down reports the dismiss
 * progress and release.
 */
@Composable
fun PolaroidAlbumLargeMode(
    records: List<PolaroidRecord>,
    selectedId: String?,
    comparing: Boolean,
    onPageSettled: (String) -> Unit,
    onSelected: (String) -> Unit,
    onSelectionActiveChanged: (Boolean) -> Unit,
    onCompareDown: (String) -> Unit,
    onCompareUp: () -> Unit,
    onTapCompare: (String) -> Unit,
    onAction: (String, String) -> Unit,
    onDragDismissProgress: (Float) -> Unit,
    onDragDismissReleased: (Boolean) -> Unit,
) {
    // The pager takes all the height the strip and the button row leave, through weight(1f).
    Column(Modifier.fillMaxSize()) {
        // The three pager callbacks are passed only when the view is built. After that,
        // PagerAction hands the pager the current selection, records and comparing flag on each
        // update.
        AndroidView(
            factory = { context ->
                FrameLayout(context).apply {
                    addView(PhotoPagerView(context, onPageSettled, onDragDismissProgress, onDragDismissReleased))
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
            update = PagerAction(selectedId, records, comparing),
        )
        // Both strip callbacks are assigned only in the factory, so the strip keeps the lambdas
        // from its first composition. Only setRecords runs again on recomposition.
        AndroidView(
            factory = { context ->
                ThumbnailStrip(context).apply {
                    onThumbnailSelected = onSelected
                    onInteractionChanged = onSelectionActiveChanged
                }
            },
            modifier = Modifier.fillMaxWidth(),
            update = { strip -> strip.setRecords(selectedId, records) },
        )
        // With SpaceBetween, the five 44 dp icons are spread evenly between the 24 dp side
        // paddings.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Read here because stringResource is composable and cannot be called inside the
            // semantics block below.
            val compareLabel = stringResource(R.string.polaroid_compare_original)
            // Holding shows the original; a tap through accessibility toggles it.
            Image(
                painter = painterResource(R.drawable.ios_icon_relight_compare),
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .alpha(if (comparing) 0.6f else 1f)
                    .pointerInput(selectedId) {
                        // Keying pointerInput on selectedId restarts the detector when the
                        // selection changes. This rebuilds the press handler with the current id,
                        // and whether there is one, instead of the id captured first.
                        detectTapGestures(onPress = PressGestureHandler(selectedId != null, selectedId, onCompareDown, onCompareUp))
                    }
                    .semantics {
                        // The Image passes a null contentDescription, so screen readers get the
                        // label only from here.
                        contentDescription = compareLabel
                        // Returns true even with no selection, so the click is reported as handled
                        // either way.
                        onClick { selectedId?.let(onTapCompare); true }
                    },
            )
            // Each action reports its name and the selected id. With no selection the tap is
            // ignored.
            LargeModeAction(R.drawable.figma_more_timestamp, R.string.polaroid_timestamp) { selectedId?.let { onAction("timestamp", it) } }
            LargeModeAction(R.drawable.figma_preview_relight, R.string.polaroid_relight) { selectedId?.let { onAction("relight", it) } }
            LargeModeAction(R.drawable.figma_album_save, R.string.polaroid_save) { selectedId?.let { onAction("save", it) } }
            LargeModeAction(R.drawable.figma_album_share, R.string.polaroid_share) { selectedId?.let { onAction("share", it) } }
        }
    }
}

/**
 * A 44 dp tappable icon whose label string is its content description, so each action is announced
 * by screen readers.
 */
@Composable
private fun LargeModeAction(icon: Int, label: Int, onClick: () -> Unit) {
    Image(
        painter = painterResource(icon),
        contentDescription = stringResource(label),
        modifier = Modifier.size(44.dp).clickable(onClick = onClick),
    )
}
