/*
 * Page content for the pager: it takes the page at the given index and renders it through
 * MediaPage, clipped to its bounds and tagged for tests.
 */
package app.onboarding2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import app.onboarding.ImmersivePage
import kotlin.math.abs

class OnboardingImmersivePagerContent(private val pages: ArrayList<ImmersivePage>, private val pagerState: PagerState) {
    @Composable
    operator fun invoke(scope: PagerScope, index: Int) {
        val page = pages[index]
        // index must lie within pages. Only the settled page gets true for the first flag, and it
        // and its direct neighbours get true for the second; with settledPage 2, page 3 gets false
        // then true.
        MediaPage(page, index, pagerState.settledPage == index, abs(pagerState.settledPage - index) <= 1, Modifier.fillMaxSize().clipToBounds().testTag("onboarding_page_$index"))
    }
}
