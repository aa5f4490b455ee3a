/*
 * Shows a modal confirmation dialog in Compose: a fixed-width black rounded card with a bold
 * title, then either caller-supplied content or a centered message, then a row of two equal-width
 * buttons. Most sizes come from dimension resources. The message text size and line height are
 * read once per dialog and passed to both button labels, so the message and buttons share one text
 * scale. The button and message composables can also be used on their own.
 */
package ai.ellalin.lumaq.ui.common

import ai.ellalin.lumaq.R
import android.util.TypedValue
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.theme.ColorPalette

/**
 * fillMaxSize fills whatever slot the parent gives; in the dialog that slot is a weighted half of
 * a 48dp row. When checked, the button gets the accent fill and a 0dp border; when unchecked, it
 * gets a faint translucent fill and a 1dp outline. Clip and border use the same corner radius so
 * the outline follows the clipped shape. Clickable comes after clip, so its touch feedback stays
 * inside the rounded shape.
 */
@Composable
@JvmName("LumaQAlertButton")
fun LumaQAlertButton(text: String, checked: Boolean, onClick: () -> Unit, fontSize: TextUnit, lineHeight: TextUnit, cornerRadius: Dp, modifier: Modifier) { Box(modifier.fillMaxSize().clip(RoundedCornerShape(cornerRadius)).background(if (checked) ColorPalette.accent else Color.White.copy(0.06f)).border(BorderStroke(if (checked) 0.dp else 1.dp, Color.White.copy(0.08f)), RoundedCornerShape(cornerRadius)).clickable(onClick = onClick), contentAlignment = Alignment.Center) { Text(text, color = Color(0xFFF2F2F2), fontSize = fontSize, fontWeight = FontWeight.Medium, lineHeight = lineHeight, style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))) } }

/**
 * onDismissRequest defaults to onCancel, so a back press or an outside tap acts like Cancel.
 * Non-null content wins over message. If there is no content and message is null or blank, only
 * the title and buttons appear.
 */
@Composable
fun LumaQAlertDialog(title: String, message: String? = null, cancelTitle: String, confirmTitle: String, onCancel: () -> Unit, onConfirm: () -> Unit, modifier: Modifier = Modifier, onDismissRequest: () -> Unit = onCancel, content: (@Composable ColumnScope.() -> Unit)? = null) {
    // Read once and reused for the message and both button labels so they match.
    val messageTextSize = lumaQDialogTextSize()
    val messageLineHeight = lumaQDialogTextLineHeight()
    // Takes effect only because usePlatformDefaultWidth is false below, which stops the platform's
    // default dialog width from overriding it.
    val dialogWidth = dimensionResource(R.dimen.common_dialog_width)
    val cornerRadius = dimensionResource(R.dimen.common_dialog_corner_radius)
    val outerPadding = dimensionResource(R.dimen.common_dialog_outer_padding)
    val contentPadding = dimensionResource(R.dimen.common_dialog_content_padding)
    val contentSpacing = dimensionResource(R.dimen.common_dialog_content_spacing)
    val actionSpacing = dimensionResource(R.dimen.common_dialog_action_spacing)
    // Clip comes before background so the black fill is rounded, and padding comes after it so the
    // padding sits inside the black area. spacedBy puts contentSpacing between title, body and
    // buttons. Cancel sits on the left unhighlighted, and confirm on the right with the accent
    // fill.
    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) { Column(modifier.width(dialogWidth).clip(RoundedCornerShape(cornerRadius)).background(Color.Black).padding(horizontal = outerPadding, vertical = contentPadding), verticalArrangement = Arrangement.spacedBy(contentSpacing)) { Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold); if (content != null) content() else if (!message.isNullOrBlank()) LumaQAlertMessage(message, fontSize = messageTextSize, lineHeight = messageLineHeight); Row(Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.spacedBy(actionSpacing)) { LumaQAlertButton(cancelTitle, false, onCancel, messageTextSize, messageLineHeight, cornerRadius, modifier = Modifier.weight(1f)); LumaQAlertButton(confirmTitle, true, onConfirm, messageTextSize, messageLineHeight, cornerRadius, modifier = Modifier.weight(1f)) } } }
}

/**
 * fillMaxWidth makes the text span the dialog width, so the default center alignment centers each
 * line across the card. The default lineHeight is read from the resource each time the message is
 * composed.
 */
@Composable
@JvmName("LumaQAlertMessage")
fun LumaQAlertMessage(message: String, modifier: Modifier = Modifier, textAlign: TextAlign = TextAlign.Center, fontSize: TextUnit, lineHeight: TextUnit = lumaQDialogTextLineHeight()) { Text(message, modifier = modifier.fillMaxWidth(), color = Color(0xFFF2F2F2).copy(0.8f), fontSize = fontSize, fontWeight = FontWeight.Normal, lineHeight = lineHeight, textAlign = textAlign, style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))) }

// Uses the dimension's raw value as sp, without density scaling
@Composable
fun lumaQDialogTextLineHeight(): TextUnit { val context = LocalContext.current; val typedValue = TypedValue(); context.resources.getValue(R.dimen.common_dialog_text_line_height, typedValue, true); return TypedValue.complexToFloat(typedValue.data).sp }

// Uses the dimension's raw value as sp, without density scaling
@Composable
fun lumaQDialogTextSize(): TextUnit { val context = LocalContext.current; val typedValue = TypedValue(); context.resources.getValue(R.dimen.common_dialog_text_size, typedValue, true); return TypedValue.complexToFloat(typedValue.data).sp }
