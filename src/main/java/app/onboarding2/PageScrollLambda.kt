package app.onboarding2

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

internal suspend fun pageScroll(
    pagerState: PagerState,
    targetPage: Int,
    pendingPage: MutableState<Int?>,
) {
    // finally also runs when the animation is cancelled, so an interrupted scroll clears
    // pendingPage.
    try { pagerState.animateScrollToPage(targetPage) }
    finally {
        // Drop the pending target if the scroll did not settle on it.
        if (pagerState.settledPage != targetPage) {
            pendingPage.value = null
        }
    }
}
