/*
 * Feeds the pager's settled page into PageChangeCollector. snapshotFlow emits the current page
 * first and then only when settledPage changes, and collect suspends until the calling coroutine
 * is cancelled.
 */
package app.onboarding2

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import app.onboarding.ImmersiveContent
import io.flutter.plugin.editing.a_2

internal suspend fun pagerSync(
    pagerState: PagerState,
    host: a_2,
    pageSource: ImmersiveContent,
    lastPage: MutableIntState,
    pendingPage: MutableState<Int?>,
) {
    snapshotFlow {
        pagerState.settledPage
    }.collect(
        collector = PageChangeCollector(host, pageSource, lastPage, pendingPage)
    )
}
