/*
 * Lays out a centered row of fixed 56×64 dp cells, one per action, each stacking a 32 dp image
 * above a white label. A tap on an enabled cell passes that action to onAction, and a disabled
 * cell ignores taps. An action with backgroundRes set is drawn through an embedded ImageView that
 * the remembered factory builds and the update callback refreshes. Any other action is drawn as a
 * white icon painted from iconRes.
 */
package app.ui.common

import android.widget.ImageView
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.image.ImageDispatchFunction
import app.relight.MappingFunction

@Composable
fun PolaroidPhotoActionBar(
    actions: List<PolaroidPhotoAction>,
    onAction: (PolaroidPhotoAction) -> Unit,
    modifier: Modifier
) {
    // Cells keep a fixed 24 dp gap and the group is centered, so a short list sits in the middle.
    Row(
        horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
    ) {
        // Each enabled action's cell is tappable as a whole, and a tap reports that action.
        actions.forEach { action ->
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .size(56.dp, 64.dp)
                    .clickable(enabled = action.enabled) { onAction(action) }
                    .padding(horizontal = 0.dp, vertical = 4.dp)
            ) {
                if (action.backgroundRes != null) {
                    // The factory is remembered once per cell and the update callback once per
                    // action value, so only a changed action yields a new callback.
                    @Suppress("UNCHECKED_CAST")
                    AndroidView(
                        factory = remember { MappingFunction(19) } as (Context) -> ImageView,
                        modifier = Modifier.size(32.dp),
                        update = remember(action) { ImageDispatchFunction(action, 11) } as (ImageView) -> Unit
                    )
                } else {
                    Icon(
                        painter = painterResource(action.iconRes),
                        contentDescription = action.label,
                        modifier = Modifier.size(32.dp),
                        tint = androidx.compose.ui.graphics.Color.White
                    )
                }
                // A long label is clipped to one line instead of wrapping within the 56 dp cell
                // width.
                Text(
                    text = action.label,
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 12.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}
