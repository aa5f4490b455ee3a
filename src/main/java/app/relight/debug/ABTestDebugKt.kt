/*
 * Renders a debug screen that lists A/B experiments for one install and lets the user force a
 * variant or go back to automatic assignment. ABTestDebugScreen stacks a navigation bar, an
 * install-id card and one ExperimentCard per snapshot. Each card shows status, bucket and the
 * calculated, forced and effective variant ids through ExperimentValueRow, then a row of
 * VariantOption chips. Tapping a chip calls onSelect with the snapshot and the chosen variant id,
 * or null for the auto chip. Nothing here holds state, so the highlight only moves once the caller
 * applies the choice and passes in new snapshots.
 */
@file:JvmName("ABTestDebugKt")

package app.relight.debug

import ai.ellalin.lumaq.R
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.abtest.ExperimentStatus
import app.model2.ExperimentDebugSnapshot
import java.util.Locale

@Composable
fun ABTestDebugScreen(
    installId: String,
    experiments: List<ExperimentDebugSnapshot>,
    onBack: () -> Unit,
    onSelect: (ExperimentDebugSnapshot, String?) -> Unit,
) {
    // The status bar and navigation bar padding sit inside the background, so the fill reaches
    // under the system bars while the content stays clear of them.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(ThemeColors.primaryText)
                .statusBarsPadding()
                .navigationBarsPadding(),
    ) {
        // A plain Column with verticalScroll composes every experiment card at once rather than
        // lazily, so a long list costs more as it grows.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 40.dp),
        ) {
            DebugNavigationBar(
                title = stringResource(R.string.ab_test_debug_title),
                onBack = onBack,
            )
            Spacer(modifier = Modifier.height(24.dp))
            InstallIdentityCard(installId)
            Spacer(modifier = Modifier.height(22.dp))
            // Gaps go only between cards. Three experiments have indices 0 to 2 and lastIndex 2,
            // so spacers follow 0 and 1 only. An empty list draws no cards and no spacers.
            experiments.forEachIndexed { index, experiment ->
                ExperimentCard(experiment = experiment, onSelect = onSelect)
                if (index != experiments.lastIndex) Spacer(modifier = Modifier.height(14.dp))
            }
        }
    }
}

@Composable
fun ExperimentCard(
    experiment: ExperimentDebugSnapshot,
    onSelect: (ExperimentDebugSnapshot, String?) -> Unit,
) {
    // Tags built from experimentId assume ids are unique, because two equal ids would give
    // duplicate tags. Clipping comes before background so the fill takes the rounded shape, and
    // padding comes after it so the padded area is painted too.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("ab_test_experiment_${experiment.experimentId}")
                .clip(RoundedCornerShape(16.dp))
                .background(ThemeColors.secondaryText)
                .padding(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes all spare width, which pushes the forced badge to the row's end.
            Text(
                text = experiment.experimentId,
                modifier = Modifier.weight(1f),
                color = ThemeColors.backgroundColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The badge follows the same null check as the override row and the auto chip, so all
            // three agree on whether an override exists.
            if (experiment.forcedVariantId != null) {
                Text(
                    text = stringResource(R.string.ab_test_forced),
                    modifier =
                        Modifier
                            .testTag("ab_test_forced_${experiment.experimentId}")
                            .clip(RoundedCornerShape(8.dp))
                            .background(ThemeColors.accent)
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                    color = ThemeColors.backgroundColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Every status other than ACTIVE, not just one specific value, shows the inactive label.
        ExperimentValueRow(
            label = stringResource(R.string.ab_test_status),
            value = stringResource(
                if (experiment.status == ExperimentStatus.ACTIVE) R.string.ab_test_status_active
                else R.string.ab_test_status_inactive,
            ),
            modifier = Modifier.testTag("ab_test_status_${experiment.experimentId}"),
        )
        ExperimentValueRow(
            label = stringResource(R.string.ab_test_bucket),
            value = experiment.bucket.toString(),
        )
        // Locale.ROOT keeps the uppercase form of ids the same on every device, so a Turkish
        // locale cannot change i into a dotted capital.
        ExperimentValueRow(
            label = stringResource(R.string.ab_test_calculated),
            value = experiment.calculatedVariantId.uppercase(Locale.ROOT),
        )
        // When no variant is forced, the row shows the same auto text as the first chip.
        ExperimentValueRow(
            label = stringResource(R.string.ab_test_override),
            value = experiment.forcedVariantId?.uppercase(Locale.ROOT)
                ?: stringResource(R.string.ab_test_auto),
            modifier = Modifier.testTag("ab_test_override_${experiment.experimentId}"),
        )
        ExperimentValueRow(
            label = stringResource(R.string.ab_test_effective),
            value = experiment.effectiveVariantId.uppercase(Locale.ROOT),
            modifier = Modifier.testTag("ab_test_effective_${experiment.experimentId}"),
        )
        Spacer(modifier = Modifier.height(14.dp))
        // The chips scroll sideways instead of wrapping, so experiments with many variants stay on
        // one line.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The auto chip is selected exactly when nothing is forced, and tapping it passes null
            // to clear the override.
            VariantOption(
                label = stringResource(R.string.ab_test_auto),
                tag = "ab_test_option_${experiment.experimentId}_auto",
                onClick = { onSelect(experiment, null) },
                selected = experiment.forcedVariantId == null,
            )
            // Selection compares raw ids and is case-sensitive, and the tags use the raw id too;
            // only the visible label is uppercased.
            experiment.variantIds.forEach { variantId ->
                VariantOption(
                    label = variantId.uppercase(Locale.ROOT),
                    tag = "ab_test_option_${experiment.experimentId}_$variantId",
                    onClick = { onSelect(experiment, variantId) },
                    selected = experiment.forcedVariantId == variantId,
                )
            }
        }
    }
}

@Composable
fun ExperimentValueRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so a test tag passed in covers the whole
    // row, padding included.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the spare width, so the value sits at the row's end at its natural
        // width.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = ThemeColors.overlayColor,
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = value,
            color = ThemeColors.backgroundColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Shows the install id as plain tagged text, between a heading and a warning line drawn in the
 * accent colour.
 */
@Composable
fun InstallIdentityCard(installId: String) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(ThemeColors.secondaryText)
                .padding(16.dp),
    ) {
        Text(
            text = stringResource(R.string.ab_test_debug_install_id),
            color = ThemeColors.overlayColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = installId,
            modifier = Modifier.testTag("ab_test_install_id"),
            color = ThemeColors.backgroundColor,
            fontSize = 14.sp,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.ab_test_debug_warning),
            color = ThemeColors.accent,
            fontSize = 13.sp,
        )
    }
}

@Composable
fun VariantOption(
    label: String,
    selected: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // The clip and the border share one shape, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(12.dp)
    val borderColor = if (selected) ThemeColors.accent else ThemeColors.overlayColor
    // Selected chips are filled with the accent colour, use the same colour for the border and
    // switch the text colour; unselected chips are transparent with a border in the overlay
    // colour.
    Text(
        text = label,
        modifier =
            Modifier
                .testTag(tag)
                .clip(shape)
                .background(if (selected) ThemeColors.accent else Color.Transparent)
                .border(1.dp, borderColor, shape)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        color = if (selected) ThemeColors.backgroundColor else ThemeColors.overlayColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
