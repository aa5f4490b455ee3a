/*
 * Shows a muted, looping onboarding video in a full-size PlayerView, with an optional still image
 * on top until the first frame renders. One ExoPlayer is built and prepared per uri, and it is
 * released when the uri changes or the composable leaves. A lifecycle observer flips hostActive
 * with the host's resume state. Each recomposition sets playWhenReady from that flag and active,
 * so playback runs only while the host is resumed and the page is active.
 */
package app.onboarding2

import ai.ellalin.lumaq.R
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

@Composable
fun OnboardingImmersiveVideo(
    uri: String,
    fallbackUri: String?,
    index: Int,
    zoom: Boolean,
    active: Boolean,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
    // Seeded once from the current state, so a host that is already resumed starts as true; after
    // that, only the observer updates it.
    val hostActive = remember {
        mutableStateOf<Any?>(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        )
    }
    // Reset to false whenever uri changes, so a new video shows the fallback again until
    // PlayerErrorListener reports its first frame.
    val firstFrameReady = remember(uri) { mutableStateOf(false) }
    val player = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ONE
            setMediaItem(MediaItem.fromUri(Uri.parse(uri)))
            addListener(
                PlayerErrorListener(
                    readyState = firstFrameReady,
                    index = index,
                )
            )
            prepare()
        }
    }
    // Keyed on player, so the old player is released when a new uri yields a new one.
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    DisposableEffect(lifecycleOwner, player) {
        val observ = PlayerLifecycleObserver(
            state = hostActive,
            kind = 0,
        )
        lifecycleOwner.lifecycle.addObserver(observ)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observ)
        }
    }
    // Example: a resumed host with an inactive page gives false, which pauses the video without
    // releasing it.
    player.playWhenReady = hostActive.value as Boolean && active
    val resizeMode = if (zoom) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
    Box(
        modifier = modifier
            .background(Color.Black)
            .testTag("onboarding_video_$index"),
        contentAlignment = Alignment.TopStart,
    ) {
        // factory runs once per view. update reapplies the resize mode and the player on
        // recomposition, so zoom or uri changes reach the existing view.
        AndroidView(
            factory = { context ->
                val layout = LayoutInflater
                    .from(context)
                    .inflate(  R.layout.view_onboarding_immersive_player,   null, false,)
                    as PlayerView

                layout.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )

                layout.resizeMode = resizeMode
                layout.player = player
                layout
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.resizeMode = resizeMode
                it.player = player
            },
        )
        // The fallback stays up if the video never renders, since only the first-frame callback
        // sets the flag.
        if ((firstFrameReady.value as Boolean).not() && fallbackUri != null) {
            ImmersiveImage(
                uri = fallbackUri,
                index = index,
                centerCrop = zoom,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
