/*
 * Shows a full-screen photo preview for album import: a dark backdrop, an Android view created by
 * the factory from MultiActionCallback(controller, 2), and a top bar drawn over both. The backdrop
 * and the view both take their opacity from controller.scale, so changing that value fades the
 * whole preview. The top bar reads selectedAsset and relatedAssets.selected from the same
 * PreviewState to build a numbered selection badge. It sends back taps to requestBack and
 * selection taps to toggleCurrent.
 */
@file:JvmName("AlbumImportPreviewScreenKt")

package app.album2

import ai.ellalin.lumaq.R
import android.content.Context
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.postcard.MultiActionCallback

@Composable
fun AlbumImportPhotoPreviewScreen(
    controller: PreviewState,
) {
    // The backdrop's opacity follows controller.scale as it is: 0 gives a transparent backdrop and
    // 1 gives a fully opaque one.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121218).copy(alpha = controller.scale.floatValue)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The view's alpha is clamped to 0..1, so a scale of 1.2 draws it fully opaque and -0.1
        // hides it.
        AndroidView(
            factory = MultiActionCallback(controller, 2) as (Context) -> View,
            modifier = Modifier
                .fillMaxSize()
                .alpha(controller.scale.floatValue.coerceIn(0f, 1f)),
        )
        // The top bar comes after AndroidView inside the Box, so it is drawn above the preview.
        PreviewTopBar(controller = controller)
    }
}

@Composable
internal fun PreviewTopBar(controller: PreviewState) {
    val context = LocalContext.current
    val navigationHeight = dimensionResource(R.dimen.polaroid_preview_navigation_height)
    val actionSize = dimensionResource(R.dimen.polaroid_preview_action_size)
    val horizontalMargin = dimensionResource(R.dimen.polaroid_preview_navigation_horizontal_margin)
    val topMargin = dimensionResource(R.dimen.polaroid_preview_navigation_top_margin)
    val backInset = dimensionResource(R.dimen.polaroid_preview_back_visual_inset)
    // With selected ids [A, B, C] and a current id of B, indexOfFirst returns 1, so the badge
    // reads "2". If the asset is null or its id is not in the list, the value is 0. If an id
    // appears twice, only its first match counts.
    val currentAsset = controller.selectedAsset.value
    // 1-based position of the current asset in the selection, 0 when it is not selected
    val selectionIndex = currentAsset?.id?.let { currentId ->
        controller.relatedAssets.value.selected.indexOfFirst { it.id == currentId }.takeIf { it >= 0 }?.plus(1) ?: 0
    } ?: 0
    // Once the current asset is selected, the accessibility label switches to the unselect
    // wording.
    val selectionLabel = stringResource(if (selectionIndex > 0) R.string.album_import_unselect_photo else R.string.album_import_select_photo)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(navigationHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // The back button uses context.getString because the semantics block is not composable, so
        // stringResource cannot be called inside it.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = horizontalMargin, top = topMargin)
                .size(actionSize)
                .clickable(onClick = controller::requestBack)
                .semantics {
                    contentDescription = context.getString(R.string.a11y_label_polaroid_preview_back)
                },
            contentAlignment = Alignment.Center,
        ) {
            // The image has no description of its own, so only the clickable parent's label is
            // announced.
            Image(
                painter = painterResource(R.drawable.feedback_back),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(backInset),
                contentScale = ContentScale.Fit,
            )
        }
        // Clicks are disabled while there is no selected asset, so toggleCurrent only runs when
        // there is an asset to toggle.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = horizontalMargin)
                .width(74.dp)
                .height(44.dp)
                .clickable(
                    enabled = controller.selectedAsset.value != null,
                    onClick = controller::toggleCurrent,
                )
                .semantics {
                    // selectionLabel is resolved earlier, in composable scope, for the same reason
                    // the back button uses getString.
                    contentDescription = selectionLabel
                },
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When the asset is selected, the badge is a pink filled circle with its 1-based
            // number. Otherwise it is an empty white ring.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(
                        if (selectionIndex > 0) Color(0xFFFF869B) else Color.Transparent,
                        CircleShape,
                    ).border(2.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (selectionIndex > 0) {
                    Text(
                        text = selectionIndex.toString(),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(modifier = Modifier.width(6.dp))
            // This label never changes; the selection state is shown only by the badge beside it.
            Text(
                text = stringResource(R.string.album_import_select),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
