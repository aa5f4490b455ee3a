/*
 * Draws the relight debug import screen in Compose. RelightDebugImportStateHost reads the
 * activity's imports, busy and message values and passes them, with four callbacks built on the
 * activity, to importScreen. importScreen stacks navigationBar, an optional progress line, and
 * either an empty placeholder or one row per imported entry, each row with a thumbnail, the
 * material id and revision, and relight and delete actions. Every tappable label, in the bar and
 * in the rows, is drawn by textAction.
 */
@file:JvmName("RelightDebugComposables")

package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQRelightDebugImportActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.graphics.BitmapFactory
import app.relight.RelightDebugLocalEntry
import app.ui.common.LumaQBackButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The relight debug import screen of [activity]: its imported materials, the busy state and the
 * progress message, wired to the activity's actions.
 */
@Composable
fun RelightDebugImportStateHost(activity: LumaQRelightDebugImportActivity) {
    // The callbacks are passed in importScreen's order: back, scan, open, delete.
    importScreen(
        activity.importsState.value,
        activity.busyState.value,
        activity.messageState.value,
        { ImportActivityAction(activity, 1).invoke() },
        { ImportActivityAction(activity, 2).invoke() },
        RelightDebugHandler(activity, 0),
        RelightDebugHandler(activity, 1),
    )
}

/**
 * The list of imported materials. onBack and onScan come from the navigation bar; onOpen opens an
 * entry in the relight editor and onDelete removes it. While busy, scanning is off and the
 * message shows the import's progress.
 */
@Composable
fun importScreen(
    items: List<RelightDebugLocalEntry>,
    busy: Boolean,
    message: String,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onOpen: (RelightDebugLocalEntry) -> Unit,
    onDelete: (RelightDebugLocalEntry) -> Unit,
) {
    // The system bar paddings come before the horizontal padding, so content clears the status and
    // navigation bars and is then inset on both sides.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColors.primaryText)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        navigationBar(busy, onBack, onScan)
        // The progress line takes space only while a message is set; an empty string hides it.
        if (message.isNotEmpty()) {
            Text(message, color = ThemeColors.overlayColor, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
        }
        // With no imports, the placeholder fills the remaining space and is centred in it.
        if (items.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.relight_debug_empty), color = ThemeColors.overlayColor, fontSize = 14.sp)
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by the entry's root path, so a row keeps its state, including its
                // loaded thumbnail, when entries above it are added or removed; LazyColumn keys
                // must be unique, so two entries must not share a root path.
                items(items, key = { it.root.absolutePath }) { entry ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(ThemeColors.secondaryText)
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The thumbnail decodes the source file on the IO dispatcher and restarts
                        // only when sourceFile changes; it stays null until decoding ends, and
                        // also when the file cannot be decoded.
                        val thumbnail = produceState<ImageBitmap?>(null, entry.sourceFile) {
                            value = withContext(Dispatchers.IO) {
                                BitmapFactory.decodeFile(entry.sourceFile.absolutePath)?.asImageBitmap()
                            }
                        }.value
                        // The black 56 dp box holds the slot, so rows keep one layout whether or
                        // not the thumbnail has loaded.
                        Box(modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black)) {
                            if (thumbnail != null) {
                                Image(thumbnail, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                            }
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        // The weighted column takes the width the fixed-size thumbnail and actions
                        // leave, so a long material id is ellipsized instead of pushing the
                        // actions off the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(entry.materialId, color = ThemeColors.backgroundColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // At most the first 12 characters of the revision are shown; a shorter
                            // revision shows whole.
                            Text(entry.materialRevision.take(12), color = ThemeColors.overlayColor, fontSize = 12.sp, maxLines = 1)
                        }
                        textAction(stringResource(R.string.relight_debug_relight), ThemeColors.accent, { onOpen(entry) })
                        Spacer(modifier = Modifier.width(12.dp))
                        textAction(stringResource(R.string.relight_debug_delete), ThemeColors2.errorColor, { onDelete(entry) })
                    }
                }
            }
        }
    }
}

/** Back on the left, the title, and the scan action on the right (off while busy). */
@Composable
fun navigationBar(busy: Boolean, onBack: () -> Unit, onScan: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().height(56.dp)) {
        LumaQBackButton(onBack, Modifier.align(Alignment.CenterStart))
        Text(
            stringResource(R.string.relight_debug_title),
            color = ThemeColors.backgroundColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.Center),
        )
        // Busy mode greys the scan label and also ignores taps on it, so a scan cannot start while
        // one is already running.
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            textAction(
                stringResource(R.string.relight_debug_scan),
                if (busy) ThemeColors.overlayColor else ThemeColors.accent,
                { if (!busy) onScan() },
            )
        }
    }
}

@Composable
@JvmName("textAction")
fun textAction(title: String, color: Color, onClick: () -> Unit) {
    // clickable is applied before padding, so the 6 dp padding is part of the touch area.
    Text(title, color = color, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onClick).padding(6.dp))
}
