/*
 * Shows one onboarding image in a classic View, tagged by index for tests; the update block is
 * remembered on uri, index and centerCrop, so it changes only when one of them does.
 */
package app.onboarding2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.serialization.descriptors.a_2

@Composable
fun ImmersiveImage(uri: String, index: Int, centerCrop: Boolean, modifier: Modifier) {
    AndroidView(factory = remember { a_2(3) }, modifier = modifier.testTag("onboarding_image_$index"), update = remember(uri, index, centerCrop) { ImmersiveImageViewSetup(index, uri, centerCrop) })
}
