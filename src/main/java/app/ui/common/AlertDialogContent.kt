/*
 * Builds the body of a two-button alert dialog in Jetpack Compose as a fixed-width box clipped to
 * rounded corners, with a window effect and a panel background layered behind a bordered column.
 * That column stacks a centred title, then either caller-supplied content or a message, then a row
 * with confirm and dismiss buttons. The caller supplies sizes, spacing and text metrics, all with
 * defaults. The same fontSize, lineHeight and cornerRadius reach the title, message and buttons so
 * they stay consistent.
 */
package app.ui.common

import ai.ellalin.lumaq.ui.common.LumaQAlertButton
import ai.ellalin.lumaq.ui.common.LumaQAlertMessage
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller's modifier is required and comes first in the chain, so anything it adds sits outside
 * the width and the rounded clip.
 */
@Composable
fun AlertDialogContent(
    modifier: Modifier,
    width: Dp = 310.dp,
    cornerRadius: Dp = 20.dp,
    outerPadding: Dp = 2.dp,
    contentPadding: Dp = 12.dp,
    contentSpacing: Dp = 10.dp,
    buttonSpacing: Dp = 12.dp,
    title: String,
    fontSize: TextUnit = 13.sp,
    lineHeight: TextUnit = 17.sp,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    message: String? = null,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: () -> Unit
) {
    Box(
        modifier = modifier
            .width(width)
            .clip(RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.TopStart
    ) {
        // Composed before the background and the column, so it lies beneath both in the Box's
        // stacking order.
        LumaQGlassDialogWindowEffect()
        // matchParentSize sizes the background to the Box only after the column is measured, so it
        // follows the content's height without setting it.
        LumaQGlassDialogPanelBackground(
            modifier = Modifier.matchParentSize()
        )

        // The border uses the same corner radius as the clip, so it follows the rounded edge. With
        // outerPadding at 2dp, the inner content and the button row get 310 − 4 = 306dp of width.
        Column(
            modifier = Modifier
                .border(
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
                    shape = RoundedCornerShape(cornerRadius)
                )
                .padding(outerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(contentPadding),
                verticalArrangement = Arrangement.spacedBy(contentSpacing),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Turning off includeFontPadding drops the platform's extra font padding, so
                // lineHeight alone sets the title's vertical spacing.
                Text(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFF2F2F2),
                    fontSize = fontSize,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = lineHeight,
                    style = TextStyle(
                        platformStyle = PlatformTextStyle(
                            includeFontPadding = false
                        )
                    )
                )

                // Content takes priority. The message is shown only when content is null and the
                // message has non-whitespace text. Otherwise only the title appears.
                if (content != null) {
                    content()
                } else if (!message.isNullOrBlank()) {
                    LumaQAlertMessage(
                        message = message,
                        fontSize = fontSize
                    )
                }
            }

            // The row has a fixed 48dp height, and its children are aligned to the top.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                horizontalArrangement = Arrangement.spacedBy(buttonSpacing),
                verticalAlignment = Alignment.Top
            ) {
                // Each button has weight 1f, so they split the width left after the gap: (306 −
                // 12) / 2 = 147dp each. The confirm button sits first, at the start, with checked
                // set to true.
                LumaQAlertButton(
                    text = confirmText,
                    checked = true,
                    onClick = onConfirm,
                    fontSize = fontSize,
                    lineHeight = lineHeight,
                    cornerRadius = cornerRadius,
                    modifier = Modifier.weight(1f)
                )
                LumaQAlertButton(
                    text = dismissText,
                    checked = false,
                    onClick = onDismiss,
                    fontSize = fontSize,
                    lineHeight = lineHeight,
                    cornerRadius = cornerRadius,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
