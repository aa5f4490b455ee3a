/*
 * Renders a settings "about" screen from caller-supplied state and callbacks, and holds no state
 * of its own. `drawScreen` computes one `compact` flag and passes it to every child, which uses it
 * to pick smaller paddings, sizes and font sizes. The screen stacks, top to bottom, a navigation
 * bar, a brand header, a policy area and a bottom text line. `drawPolicyContent` decides whether
 * the policy area shows a placeholder, a retry row or the policy list. Tapping a policy row calls
 * `onSectionTap` before `onSelectPolicy`.
 */
@file:JvmName("AboutComposables")

package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraLegalPoliciesResponse
import app.ui.common.LumaQBackButton
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * `compact` uses the smallest screen width, so rotating the device does not change it. A reported
 * width of 0 means unknown and gives false. For example, 360 gives true and 411 gives false.
 */
@Composable
fun drawScreen(
  policies: List<CameraLegalPoliciesResponse.Policy>,
  loading: Boolean,
  failed: Boolean,
  onBack: () -> Unit,
  onRetry: () -> Unit,
  onSelectPolicy: (CameraLegalPoliciesResponse.Policy) -> Unit,
  onSectionTap: () -> Unit,
  onHeaderClick: () -> Unit
) {
  // compact 适配：屏幕宽度 < 375dp 时轻压内边距、Logo、Logo 与图标间距及字号
  val compact = LocalConfiguration.current.smallestScreenWidthDp.let { it > 0 && it < 375 }
  // The background comes before the inset paddings, so its colour fills the area behind the status
  // and navigation bars while the content stays inside them.
  Box(
    Modifier
      .fillMaxSize()
      .background(AppColors.primary)
      .statusBarsPadding()
      .navigationBarsPadding()
  ) {
    // The bottom padding is larger than the other sides, so the bottom text sits above the screen
    // edge.
    Column(
      Modifier
        .fillMaxSize()
        .padding(
          start = if (compact) 14.dp else 16.dp,
          top = if (compact) 16.dp else 18.dp,
          end = if (compact) 14.dp else 16.dp,
          bottom = if (compact) 34.dp else 38.dp,
        ),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      drawNavigationBar(onBack, compact)
      drawHeader(onHeaderClick, compact)

      // The header has a fixed height, so the policy area always starts at the same offset below
      // the navigation bar.
      drawPolicyContent(policies, loading, failed, onRetry, onSelectPolicy, onSectionTap, compact)

      // This weighted spacer takes all leftover height and pushes the bottom text to the foot of
      // the column. If the content above already fills the column, the spacer gets zero height.
      Spacer(Modifier.weight(1f))

      Text(
        text = stringResource(R.string.settings_about_filing_value),
        color = AppColors.onSurfaceDisabled,
        fontSize = if (compact) 12.sp else 13.sp,
        textAlign = TextAlign.Center
      )
    }
  }
}

/**
 * Only one state shows, in this order: loading, then failed, then a non-empty list. An empty list
 * that has not failed shows nothing. The loading spacer has the same height as one row (48 or 50
 * dp), so the space is reserved while loading.
 */
@Composable
fun drawPolicyContent(
  policies: List<CameraLegalPoliciesResponse.Policy>,
  loading: Boolean,
  failed: Boolean,
  onRetry: () -> Unit,
  onSelectPolicy: (CameraLegalPoliciesResponse.Policy) -> Unit,
  onSectionTap: () -> Unit,
  compact: Boolean
) {
  if (loading) {
    Spacer(Modifier.height(if (compact) 48.dp else 50.dp))
  } else if (failed) {
    drawRetryRow(onRetry, compact)
  } else if (policies.isNotEmpty()) {
    drawLegalSection(policies, onSectionTap, onSelectPolicy, compact)
  }
}

@Composable
fun drawNavigationBar(onBack: () -> Unit, compact: Boolean) {
  // Both children sit in one Box, so the title is centred on the full width whatever the back
  // button's width.
  Box(Modifier.fillMaxWidth()) {
    LumaQBackButton(onBack, Modifier.align(Alignment.CenterStart), padding = if (compact) 2.dp else 0.dp)

    Text(
      text = stringResource(R.string.settings_about_page_title),
      color = AppColors.error,
      fontSize = if (compact) 15.sp else 17.sp,
      fontWeight = FontWeight.SemiBold,
      modifier = Modifier.align(Alignment.Center)
    )
  }
}

@Composable
fun drawHeader(onClick: () -> Unit, compact: Boolean) {
  // The fixed height keeps the header the same size whichever images and text load.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .height(if (compact) 250.dp else 274.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Spacer(Modifier.height(if (compact) 78.dp else 86.dp))

    // The clip comes before `clickable`, so the touch ripple follows the rounded corners. The
    // image has no content description, so screen readers skip it.
    Image(
      painter = painterResource(R.drawable.icon_brand),
      contentDescription = null,
      modifier = Modifier
        .size(if (compact) 80.dp else 88.dp)
        .clip(RoundedCornerShape(if (compact) 20.dp else 22.dp))
        .clickable(onClick = onClick),
      contentScale = ContentScale.Crop
    )

    Spacer(Modifier.height(if (compact) 14.dp else 16.dp))

    Image(
      painter = painterResource(R.drawable.launch_app_name),
      contentDescription = stringResource(R.string.brand_name_accessibility),
      modifier = Modifier
        .width(if (compact) 72.dp else 80.dp)
        .height(if (compact) 17.dp else 19.dp),
      contentScale = ContentScale.Fit
    )

    Spacer(Modifier.height(if (compact) 10.dp else 12.dp))

    Text(
      text = "Version: 1.5.9(83)",
      color = AppColors.onPrimaryDisabled,
      fontSize = if (compact) 12.sp else 13.sp,
      fontWeight = FontWeight.Normal
    )
  }
}

@Composable
fun drawLegalSection(
  policies: List<CameraLegalPoliciesResponse.Policy>,
  onSectionTap: () -> Unit,
  onSelectPolicy: (CameraLegalPoliciesResponse.Policy) -> Unit,
  compact: Boolean
) {
  // The clip comes before the background, so the fill gets rounded corners. The border is given
  // the same shape so it follows those corners.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(if (compact) 14.dp else 16.dp))
      .background(AppColors.primaryVariant)
      .border(
        BorderStroke(width = 1.dp, color = AppColors.surfaceOverlay),
        RoundedCornerShape(if (compact) 14.dp else 16.dp)
      ),
    horizontalAlignment = Alignment.Start
  ) {
    // A divider shows under every row except the last. With three policies, rows 0 and 1 get one
    // and row 2 does not. A single policy gets none. A null title shows as empty text.
    policies.forEachIndexed { index, policy ->
      drawLegalRow(
        text = policy.title.orEmpty(),
        onClick = {
          onSectionTap()
          onSelectPolicy(policy)
        },
        showDivider = index < policies.lastIndex,
        compact = compact
      )
    }
  }
}

@Composable
fun drawLegalRow(text: String, onClick: () -> Unit, showDivider: Boolean, compact: Boolean) {
  // A Box is used so the divider can be layered along the row's bottom edge, on top of the content
  // Row.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(if (compact) 48.dp else 50.dp)
      .clickable(onClick = onClick)
  ) {
    Row(
      modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = if (compact) 14.dp else 16.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The weight lets the text take the leftover width, so the arrow image stays at the end even
      // for long titles.
      Text(
        text = text,
        modifier = Modifier.weight(1f),
        color = AppColors.error,
        fontSize = if (compact) 16.sp else 17.sp,
        fontWeight = FontWeight.Normal
      )
      Spacer(Modifier.width(if (compact) 12.dp else 14.dp))
      Image(
        painter = painterResource(R.drawable.modify_nickname_drill_in),
        contentDescription = null,
        modifier = Modifier
          .width(if (compact) 6.dp else 7.dp)
          .height(if (compact) 10.dp else 12.dp)
      )
    }

    if (showDivider) {
      // The padding comes before `fillMaxWidth`, so the divider is indented by the same horizontal
      // amount as the row text.
      Box(
        modifier = Modifier
          .align(Alignment.BottomStart)
          .padding(horizontal = if (compact) 14.dp else 16.dp)
          .fillMaxWidth()
          .height(0.5.dp)
          .background(AppColors.surfaceOverlayStrong)
      )
    }
  }
}

@Composable
fun drawRetryRow(onRetry: () -> Unit, compact: Boolean) {
  // The clip comes before `clickable`, so the ripple is rounded. The padding comes after
  // `clickable`, so the padded edges can be tapped too.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(if (compact) 48.dp else 50.dp)
      .clip(RoundedCornerShape(if (compact) 14.dp else 16.dp))
      .background(AppColors.primaryVariant)
      .border(
        BorderStroke(width = 1.dp, color = AppColors.surfaceOverlay),
        RoundedCornerShape(if (compact) 14.dp else 16.dp)
      )
      .clickable(onClick = onRetry)
      .padding(horizontal = if (compact) 24.dp else 28.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The weighted label pushes the retry text to the end of the row.
    Text(
      text = stringResource(R.string.settings_about_load_failed),
      color = AppColors.onPrimaryDisabled,
      fontSize = if (compact) 16.sp else 17.sp,
      modifier = Modifier.weight(1f)
    )
    Text(
      text = stringResource(R.string.settings_about_retry),
      color = AppColors.error,
      fontSize = if (compact) 16.sp else 17.sp,
      fontWeight = FontWeight.Medium
    )
  }
}
