/*
 * Compose pieces for a top navigation bar: a clickable back-arrow image, and a fixed-height bar
 * that places it at the start and a centred single-line title over it. The bar forwards onBack to
 * the button and gives it a localized content description.
 */
package app.ui.common

import ai.ellalin.lumaq.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
@JvmName("LumaQBackButton")
fun LumaQBackButton(
    onClick: () -> Unit,
    modifier: Modifier,
    padding: Dp = 0.dp,
    contentDescription: String? = null
) {
    // Size comes before clickable and padding, so the touch area stays 40dp while padding shrinks
    // the drawn icon inward; padding of 8dp leaves a 24dp icon.
    Image(
        painter = painterResource(R.drawable.feedback_back),
        contentDescription = contentDescription,
        modifier = modifier
            .size(40.dp)
            .clickable(onClick = onClick)
            .padding(padding)
    )
}

// The passed modifier is not applied; the bar always spans the full width.
@Composable
@JvmName("LumaQNavigationBar")
fun LumaQNavigationBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color,
    textColor: Color = Color.White
) {
    // Horizontal padding of 16dp insets both children from the bar edges.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .background(backgroundColor)
            .padding(horizontal = 16.dp)
    ) {
        // No padding is passed, so the icon fills the whole 40dp box.
        LumaQBackButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart),
            contentDescription = stringResource(R.string.common_back)
        )
        // The 56dp side padding keeps the title clear of the 40dp button with a 16dp gap; a long
        // title is cut to one line with an ellipsis.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 56.dp),
            color = textColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
