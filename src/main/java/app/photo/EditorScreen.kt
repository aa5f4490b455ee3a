/*
 * Shows the editor's preview bitmap full screen with pinch zoom and pan, and shows the unprocessed
 * source bitmap while a long press is held. The bitmaps and loading flag come from the view
 * model's state. Zoom, offset, the press flag and the measured view size are remembered locally,
 * written by the two gesture detectors and read by graphicsLayer to draw the transform. Zoom stays
 * between 1 and 5, and pan is clamped so the fitted image cannot be dragged past its edges.
 */
package app.photo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

@Composable
fun EditorScreen(viewModel: PhotoViewModel) {
    val uiState = viewModel.state.collectAsState()
    // Zoom factor for graphicsLayer, where 1 means no zoom; the transform handler keeps it within
    // 1..5.
    val scale = remember { mutableStateOf(1f) }
    // Translation in pixels, applied after scaling; it returns to zero whenever zoom snaps back to
    // 1.
    val offset = remember { mutableStateOf(Offset.Zero) }
    // While true, the unprocessed source bitmap is shown instead of the preview
    val showOriginal = remember { mutableStateOf(false) }
    // Size of the Image after its bottom padding, used to clamp panning; it stays zero until the
    // first layout.
    val viewSize = remember { mutableStateOf(IntSize.Zero) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        val bitmap = if (showOriginal.value) uiState.value.sourceBitmap else uiState.value.previewBitmap

        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Preview",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 100.dp)
                    .onSizeChanged { viewSize.value = it }
                    .pointerInput(Unit) {
                        // A long press sets the flag. onPress then waits for the pointer to lift
                        // or the gesture to be cancelled, and clears the flag either way, so a
                        // short tap leaves it false.
                        detectTapGestures(
                            onLongPress = {
                                showOriginal.value = true
                            },
                            onPress = {
                                try {
                                    tryAwaitRelease()
                                    showOriginal.value = false
                                } catch (e: Exception) {
                                    showOriginal.value = false
                                }
                            }
                        )
                    }
                    .pointerInput(Unit) {
                        detectTransformGestures(
                            onGesture = { centroid: Offset, pan: Offset, zoom: Float, _ ->
                                if (scale.value > 1f || zoom > 1f) {
                                    val oldScale = scale.value
                                    // Example: at scale 4, a zoom of 2 gives 8, which is clamped
                                    // to 5.
                                    val newScale = (scale.value * zoom).coerceIn(1f, 5f)

                                    // Calculate new offset to keep the centroid stable
                                    val centroidSize = size.toSize() // Size of the modifier (view)
                                    // graphicsLayer scales around the layer's centre, so the
                                    // centroid's distance from the centre divided by the old scale
                                    // is its position in content space. Multiplying by (oldScale -
                                    // newScale) keeps that point under the fingers. Example: a
                                    // centroid 200 px right of centre, zooming from 1 to 2, moves
                                    // the offset by -200.
                                    val relativeCentroid = (centroid - centroidSize.center) / oldScale

                                    val newOffset = offset.value + pan + relativeCentroid * (oldScale - newScale)

                                    scale.value = newScale

                                    // Calculate Bounds
                                    val viewW = viewSize.value.width.toFloat()
                                    val viewH = viewSize.value.height.toFloat()

                                    if (viewW > 0 && viewH > 0 && bitmap != null) {
                                        val bmpW = bitmap.width.toFloat()
                                        val bmpH = bitmap.height.toFloat()

                                        // Calculate image size on screen (Fit Center)
                                        val fitScale = minOf(viewW / bmpW, viewH / bmpH)

                                        val scaledBmpW = bmpW * fitScale
                                        val scaledBmpH = bmpH * fitScale

                                        // Max offset is half the extra size (scaled size - view size)
                                        val maxOffsetX = ((scaledBmpW * newScale) - viewW) / 2f
                                        // Continuing the example at scale 2: maxOffsetX =
                                        // (2160-1080)/2 = 540, and maxOffsetY = (1620-1800)/2 =
                                        // -90, which coerceAtLeast turns into 0. Vertical pan
                                        // stays locked while the image is shorter than the view.
                                        val maxOffsetY = ((scaledBmpH * newScale) - viewH) / 2f

                                        offset.value = Offset(
                                            x = newOffset.x.coerceIn(-maxOffsetX.coerceAtLeast(0f), maxOffsetX.coerceAtLeast(0f)),
                                            y = newOffset.y.coerceIn(-maxOffsetY.coerceAtLeast(0f), maxOffsetY.coerceAtLeast(0f))
                                        )
                                    } else {
                                        // Before the first measurement, the offset is applied
                                        // without clamping.
                                        offset.value = newOffset
                                    }
                                } else {
                                    // Reset if scale 1
                                    scale.value = 1f
                                    offset.value = Offset.Zero
                                }
                            }
                        )
                    }
                    .graphicsLayer(
                        scaleX = scale.value,
                        scaleY = scale.value,
                        translationX = offset.value.x,
                        translationY = offset.value.y
                    ),
                contentScale = ContentScale.Fit
            )
        }

        // The spinner is declared after the image, so it is drawn on top, centred in the Box.
        if (uiState.value.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}
