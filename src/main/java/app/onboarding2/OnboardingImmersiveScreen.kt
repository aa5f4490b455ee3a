/*
 * Renders a full-screen black onboarding flow in which the pages from content scroll in a
 * horizontal pager, with a fixed overlay drawn on top. The overlay shows a top-right
 * direct-capture link and, at the bottom, the settled page's title, subtitle, bar indicator and a
 * primary button. The pager state, the last settled page and the pending page are created once
 * here and shared by the pagerSync collector and the RelightStepAction started from the button.
 * PageIndicator and PrimaryAction hold no state and draw only what their arguments describe.
 */
package app.onboarding2

import ai.ellalin.lumaq.R
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.onboarding.ImmersiveContent
import app.onboarding.ImmersivePage
import app.relight.RelightStepAction
import io.flutter.plugin.editing.a_2

@Composable
internal fun OnboardingImmersiveScreen(
    content: ImmersiveContent,
    actionHandler: a_2,
    modifier: Modifier = Modifier,
) {
    val pages = content.pages
    // This must run before anything indexes pages. An empty list throws IllegalArgumentException
    // here instead of failing later at pages[settledPage].
    require(pages.isNotEmpty()) { "Onboarding pages must not be empty." }

    // The lambda reads pages.size whenever the pager asks for the count, so the pager's indices
    // always stay within pages.
    val pagerState = rememberPagerState(pageCount = { pages.size })
    val scope = rememberCoroutineScope()
    // Starts at 0 to match the pager's initial page. It lives in this composition and is handed to
    // pagerSync rather than read here.
    val lastSettledPage = remember { mutableIntStateOf(0) }
    // Null means no requested scroll is pending.
    val pendingStateActionPage = remember { mutableStateOf<Int?>(null) }
    val safeInsets = WindowInsets.safeDrawing.asPaddingValues()
    // Each padding is the larger of a fixed minimum and a fixed gap plus the inset. With a 40dp
    // top inset the result is max(52, 64) = 64dp, and with no inset it is 52dp. With a 48dp bottom
    // inset the result is max(34, 58) = 58dp.
    val topContentPadding = maxOf(52.dp, 24.dp + safeInsets.calculateTopPadding())
    val bottomContentPadding = maxOf(34.dp, 10.dp + safeInsets.calculateBottomPadding())

    // Keyed on pagerState, so the collector starts once and is not restarted on recomposition.
    // pagerSync tracks each settled page and clears the pending page once a requested scroll
    // reaches it.
    LaunchedEffect(pagerState) {
        pagerSync(pagerState, actionHandler, content, lastSettledPage, pendingStateActionPage)
    }

    Box(
        modifier = modifier.fillMaxSize().background(Color.Black),
    ) {
        // One page on each side stays composed off-screen, so neighbours are ready before a swipe.
        // Keys are page indices, so they stay stable only while the order of pages does not
        // change.
        HorizontalPager(
            state = pagerState,
            beyondViewportPageCount = 1,
            key = { page -> page },
            modifier = Modifier.fillMaxSize().testTag("onboarding_pager"),
        ) { page ->
            OnboardingImmersivePagerContent(pages, pagerState)(this, page)
        }

        // settledPage changes only after a scroll comes to rest, so the overlay text and indicator
        // do not flicker during a swipe.
        val settledPage = pagerState.settledPage
        val page = pages[settledPage]

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = topContentPadding, end = 24.dp)
                .height(48.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { actionHandler.onDirectCapture(content, settledPage) },
                )
                .padding(horizontal = 4.dp)
                .testTag("onboarding_direct_capture"),
        ) {
            Text(
                text = stringResource(R.string.onboarding_guide_direct_capture),
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 16.sp,
            )
        }

        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(
                    start = 24.dp,
                    end = 24.dp,
                    bottom = bottomContentPadding,
                ),
        ) {
            Text(
                text = page.title,
                color = Color.White,
                fontSize = 20.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = page.subtitle,
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
            Spacer(modifier = Modifier.height(18.dp))
            PageIndicator(pages.size, settledPage)
            Spacer(modifier = Modifier.height(20.dp))
            // On the last index the label switches from continue to complete. The click behaviour
            // is decided entirely by the lambda passed in.
            PrimaryAction(
                isLast = settledPage == pages.lastIndex,
                onClick = {
                    RelightStepAction(settledPage, pages, actionHandler, content, scope, pendingStateActionPage, pagerState)()
                },
            )
        }
    }
}

/**
 * Fills a black box whose constraint scope is passed to the media page builder, so that builder
 * can size itself from the space available.
 */
@Composable
fun MediaPage(
    page: ImmersivePage,
    pageIndex: Int,
    showCaption: Boolean,
    showTitle: Boolean,
    modifier: Modifier,
) {
    BoxWithConstraints(
        modifier = modifier.background(Color.Black),
    ) {
        OnboardingImmersiveMediaPage(page, pageIndex, showTitle, showCaption)(this)
    }
}

/**
 * Draws one 3dp bar per page: the selected bar is 12dp wide and fully opaque, and the others are
 * 6dp wide at 40% alpha. For example, pageCount 3 with selectedPage 1 gives the tags
 * onboarding_indicator_0_inactive, onboarding_indicator_1_current and
 * onboarding_indicator_2_inactive. An out-of-range selectedPage leaves every bar inactive, and a
 * count of 0 draws nothing.
 */
@Composable
fun PageIndicator(
    pageCount: Int,
    selectedPage: Int,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(pageCount) { page ->
            val selected = page == selectedPage
            Box(
                modifier = Modifier
                    .width(if (selected) 12.dp else 6.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = if (selected) 1f else 0.4f))
                    .testTag("onboarding_indicator_${page}_${if (selected) "current" else "inactive"}"),
            )
        }
    }
}

/**
 * Draws a full-width 56dp rounded button with a text label followed by an arrow icon. The whole
 * row is the click target.
 */
@Composable
fun PrimaryAction(
    isLast: Boolean,
    onClick: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .border(
                width = 1.dp,
                color = Color.White.copy(alpha = 0.06f),
                shape = RoundedCornerShape(16.dp),
            )
            .clickable(onClick = onClick)
            .testTag("onboarding_primary_action"),
    ) {
        Text(
            text = stringResource(
                id = if (isLast) {
                    R.string.onboarding_guide_complete
                } else {
                    R.string.onboarding_guide_continue
                },
            ),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.width(4.dp))
        // Color.Unspecified draws the icon in the drawable's own colours. The description is null
        // because the text next to it already names the action.
        Icon(
            painter = painterResource(R.drawable.ic_onboarding_immersive_continue_arrow),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier
                .size(16.dp)
                .testTag("onboarding_primary_action_arrow"),
        )
    }
}
