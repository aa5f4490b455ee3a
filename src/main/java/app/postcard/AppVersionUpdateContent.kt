/*
 * Shows a full-screen update prompt. AppVersionUpdateContent dims the screen, catches pointer
 * input and reports visibility once laid out, then draws AppVersionUpdateComposable centred inside
 * it. UpdateGroup hands its texts, callbacks and one shared scroll state to PostcardLayoutMeasure
 * as the SubcomposeLayout policy. UpdateActions places one or two UpdateAction buttons in a row,
 * and UpdateNotes turns release text into a bulleted list with one row per line.
 */
package app.postcard

import ai.ellalin.lumaq.R
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.update.UpdateCallback
import app.ui.common.f

@Composable
fun AppVersionUpdateContent(title: String, version: String, releaseNotes: String, isRequired: Boolean, isDismissible: Boolean, onLater: () -> Unit, onUpdate: () -> Unit, onVisible: UpdateCallback) {
    // Starts false and flips to true on first global positioning; nothing here resets it, so the
    // effect below runs with false on first composition and then once more with true.
    var isVisible by remember { mutableStateOf(false) }
    // Lets the effect call the newest onVisible without restarting when the caller passes a new
    // lambda.
    val latestOnVisible by rememberUpdatedState(onVisible)
    // Keyed on isVisible, so it reruns only when visibility changes, not on every recomposition.
    LaunchedEffect(isVisible) {
        latestOnVisible(isVisible)
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            // Swallows touches so they do not reach the content behind the overlay
            .pointerInput(Unit) {
                // Events are awaited but never consumed, and the loop runs until the coroutine is
                // cancelled when the modifier leaves composition.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent()
                    }
                }
            }
            .onGloballyPositioned { isVisible = true },
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false
    ) {
        // Builds AppVersionUpdateComposable from the same arguments and calls its invoke inside
        // the BoxWithConstraints scope.
        with(AppVersionUpdateComposable(title, version, releaseNotes, isRequired, isDismissible, onLater, onUpdate)) { invoke() }
    }
}

@Composable
internal fun UpdateActions(isRequired: Boolean, updateEnabled: Boolean, onLater: () -> Unit, onUpdate: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(17.dp),
        verticalAlignment = Alignment.Top
    ) {
        // When isRequired is true the later button is left out and the update button alone fills
        // the row through weight(1f); otherwise the two share equal halves, 17 dp apart.
        if (!isRequired) UpdateAction(stringResource(R.string.app_update_later), false, true, onLater, modifier = Modifier
            .weight(1f)
            .testTag("app_update_later"))
        // The later button is always enabled, while this one follows updateEnabled.
        UpdateAction(stringResource(R.string.app_update_now), true, updateEnabled, onUpdate, modifier = Modifier
            .weight(1f)
            .testTag("app_update_now"))
    }
}

@Composable
internal fun UpdateGroup(title: String, subtitle: String, body: String, isRequired: Boolean, isDismissible: Boolean, onLater: () -> Unit, onUpdate: () -> Unit) {
    val scrollState = rememberScrollState()
    // Keyed on every input, so any changed argument, including a new lambda instance, builds a
    // fresh measure policy.
    val measurePolicy = remember(title, subtitle, body, scrollState, isRequired, isDismissible, onLater, onUpdate) {
        PostcardLayoutMeasure(title, subtitle, body, scrollState, isRequired, isDismissible, onLater, onUpdate)
    }
    SubcomposeLayout(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("app_update_group"),
        measurePolicy
    )
}

@Composable
internal fun UpdateAction(title: String, isPrimary: Boolean, enabled: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // Primary buttons get a pink gradient; secondary ones use two identical stops of the accent at
    // 5% alpha, so they look flat.
    val backgroundBrush = if (isPrimary) Brush.horizontalGradient(listOf(bulletColor, Color(0xFFFE7FDE))) else Brush.horizontalGradient(listOf(accentColor.copy(alpha = 0.05f), accentColor.copy(alpha = 0.05f)))
    Box(modifier = modifier
        .height(48.dp)
        .f(16)
        .background(backgroundBrush)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick), contentAlignment = Alignment.Center) {
        // One line with ellipsis keeps long labels inside the fixed 48 dp height.
        Text(title, color = if (isPrimary) Color.White else accentColor, fontSize = 16.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 4.dp))
    }
}

@Composable
internal fun UpdateNotes(body: String, isCompact: Boolean) {
    // Normalizes line endings before splitting, so "a\r\nb\rc" gives three rows a, b and c; blank
    // lines stay, so "a\n\nb" also gives three rows, the middle one a bullet with empty text. The
    // empty check matters because splitting "" would return one empty line and draw a lone bullet.
    val lines = remember(body) {
        if (body.isEmpty()) {
            emptyList()
        } else {
            body
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .split('\n')
        }
    }
    val lineHeight = 18.sp
    // The bullet cell is exactly one text line tall in dp, so the dot is centred on the first line
    // of a wrapped note.
    val lineHeightDp = with(LocalDensity.current) { lineHeight.toDp() }
    // In compact mode the column is read as one description taken from the raw body and its
    // children are hidden from accessibility; otherwise each line is read on its own.
    val modifier = if (isCompact) {
        Modifier
            .testTag("app_update_notes")
            .clearAndSetSemantics {
                contentDescription = body
            }
    } else {
        Modifier
    }
    Column(modifier = Modifier
        .fillMaxWidth()
        .then(modifier), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        lines.forEach { line ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier
                    .width(12.dp)
                    .height(lineHeightDp), contentAlignment = Alignment.CenterStart) {
                    Box(modifier = Modifier
                        .size(4.dp)
                        .background(bulletColor, CircleShape))
                }
                Text(line, color = Color(0xFF666666), fontSize = 14.sp, lineHeight = lineHeight, fontWeight = FontWeight.Normal)
            }
        }
    }
}

/**
 * Used for both the note bullets and the start of the primary button gradient.
 */
private val bulletColor = Color(0xFFFF869B)

val accentColor = Color(0xFF121218)
