/*
 * Reports playback failures to tracing and flags when the first video frame renders.
 */
package app.onboarding2

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import app.onboarding.LazyValueSupplier
import app.onboarding.OnboardingTelemetrySchemas
import diagnostics.Tracer

internal class PlayerErrorListener(
    private val readyState: MutableState<Boolean>,
    private val index: Int,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // The trace is begun and failed at once, recording a single failure per error for this
        // video index.
        Tracer.begin(
            OnboardingTelemetrySchemas.prepareMediaSchema,
            LazyValueSupplier("video", index, 0),
        ).fail("media_prepare_failed")
    }
    override fun onRenderedFirstFrame() { readyState.value = true }
}
