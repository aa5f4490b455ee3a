/*
 * Shows one immersive page's media filling its container, cropping or fitting it based on the
 * container's aspect ratio.
 */
package app.onboarding2

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.onboarding.Image
import app.onboarding.ImmersivePage
import app.onboarding.Video

class OnboardingImmersiveMediaPage(private val page: ImmersivePage, private val pageIndex: Int, private val showTitle: Boolean, private val showCaption: Boolean) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Unmeasured or at least 4:3 portrait containers crop the media to fill.
        val verticalMedia = scope.maxWidth.value.let { width -> width <= 0f || scope.maxHeight.value / width >= 1f / 0.75f }
        // A video is drawn only when showTitle is true, while an image ignores both show flags.
        when (val media = page.media) {
            is Video -> if (showTitle) OnboardingImmersiveVideo(media.uri, media.posterUri, pageIndex, verticalMedia, showCaption, Modifier.fillMaxSize())
            is Image -> ImmersiveImage(media.uri, pageIndex, verticalMedia, Modifier.fillMaxSize())
        }
    }
}
