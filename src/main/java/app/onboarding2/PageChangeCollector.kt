/*
 * Collects settled pager pages and reports a page view for each one, while tracking the last page
 * and any pending programmatic scroll target.
 */
package app.onboarding2

import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingImmersiveActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.analytics.AnalyticsEvent
import app.onboarding.ImmersiveContent
import io.flutter.plugin.editing.a_2
import kotlinx.coroutines.flow.FlowCollector

internal class PageChangeCollector(
    private val host: a_2,
    private val pageSource: ImmersiveContent,
    private val lastPage: MutableIntState,
    private val pendingPage: MutableState<Int?>,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        val page = value
        val prev = lastPage.intValue
        (host.b_4 as LumaQOnboardingImmersiveActivity).trackPageView(
            event = AnalyticsEvent.ONBOARDING_GUIDE_VIEW,
            context = pageSource.getPageContext(page),
        )
        // Tracking above runs even for a repeated page; the state updates below run only when the
        // page really changes.
        if (page == prev) return
        // A page reached by a requested scroll clears the pending request.
        if (pendingPage.value == page) {
            pendingPage.value = null
        } else {
            pageSource.getPageContext(prev)
            pageSource.getPageContext(page)
        }
        // Updated last, so prev above always reads the page from before this emission.
        lastPage.intValue = page
    }
}
