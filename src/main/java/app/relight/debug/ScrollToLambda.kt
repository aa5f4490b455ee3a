package app.relight.debug

import androidx.compose.foundation.ScrollState

/** Animates [scrollState] to the given position. */
internal class ScrollToLambda(
    private val scrollState: ScrollState
) : suspend (Int) -> Unit {
    /**
     * Suspends until the animation ends or the calling coroutine is cancelled.
     */
    override suspend fun invoke(p1: Int) {
        scrollState.animateScrollTo(p1)
    }
}
