/*
 * Builds a scrollable Compose settings screen made of environment choices, copyable identifiers,
 * navigation rows and on/off switches. `magicScreen` keeps one remembered state holder per switch,
 * seeded from `SharedPrefsCache`, `RelightPrefs` or `LumaUtils`, and lays out the stateless row
 * composables below it. A switch row only reports the inverse of the `checked` value it was given.
 * The screen's lambda then writes that value to the store and updates its state, which recomposes
 * the row with the new image. Navigation, copy, environment and file-download actions go to
 * caller-supplied callbacks. A lifecycle observer re-reads four camera flags each time the screen
 * resumes.
 */
@file:JvmName("MagicSettingsKt")

package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraApiConfiguration
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.lumaq.support.LumaUtils
import app.prefs.SharedPrefsCache
import app.relight.RelightPrefs
import app.ui.common.a_2

/**
 * Shows one environment choice as a tappable 64dp row, with the title and URL stacked on the left
 * and a check mark on the right when `selected` is true. The row keeps no state of its own, so the
 * mark moves only when the caller recomposes it with a new `selected` value.
 */
@Composable
fun magicEnvironmentRow(
    title: String,
    url: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val background = ThemeColors.secondaryText
    // `background` and `clickable` come before `padding`, so the fill colour and the touch area
    // both cover the full row, including the 16dp horizontal inset.
    Row(
        modifier = a_2.f(
            Modifier
                .fillMaxWidth()
                .height(64.dp),
            16f
        )
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The weight of 1f gives this column all the width the trailing mark does not use, so a
        // long title or URL is cut off with an ellipsis instead of pushing the mark off the row.
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = ThemeColors.backgroundColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The URL line is capped at one line like the title, so a long base URL ends in an
            // ellipsis and keeps the row at 64dp.
            Text(
                text = url,
                color = ThemeColors.overlayColor,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // When the row is not selected this is an empty string, so the trailing text takes almost
        // no width and the weighted column fills the row.
        Text(
            text = if (selected) "✓" else "",
            color = ThemeColors.accent,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Shows a labelled identifier in monospace with a copy action on the right. A null `value` swaps
 * in `unavailableText`, gives the copy label the overlay colour instead of the accent colour, and
 * turns off its click. For example, with `value = null` the row shows the unavailable text and
 * tapping "copy" does nothing.
 */
@Composable
fun magicIdentifierRow(
    title: String,
    value: String?,
    unavailableText: String,
    copyLabel: String,
    onCopy: (String) -> Unit
) {
    // Display text only: a null value is shown as the placeholder, but the placeholder is never
    // passed to `onCopy`.
    val displayValue = value ?: unavailableText
    // This single flag drives both the label colour and the `enabled` state of the copy click, so
    // those two always agree.
    val canCopy = value != null
    val valueColor = if (canCopy) ThemeColors.accent else ThemeColors.overlayColor
    // Unlike the other rows, the row itself is not clickable; only the copy label responds to
    // taps.
    Row(
        modifier = a_2.f(
            Modifier
                .fillMaxWidth()
                .height(76.dp),
            16f
        )
            .background(ThemeColors.secondaryText)
            .padding(start = 16.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = ThemeColors.backgroundColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = displayValue,
                color = ThemeColors.overlayColor,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // `clip` comes before `clickable` so the press ripple stays inside the 10dp rounded shape,
        // and the padding comes after, so the touch target includes the 12dp by 10dp inset.
        // `value.orEmpty()` only satisfies the non-null `String` parameter, because the click is
        // off whenever `value` is null.
        Text(
            text = copyLabel,
            color = valueColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable(
                    enabled = canCopy,
                    onClick = { onCopy(value.orEmpty()) }
                )
                .padding(horizontal = 12.dp, vertical = 10.dp)
        )
    }
}

/**
 * A tappable 64dp row with a single-line title and a small drill-in arrow image on the right; taps
 * go straight to `onClick`.
 */
@Composable
fun magicNavigationRow(
    title: String,
    onClick: () -> Unit
) {
    val background = ThemeColors.secondaryText
    Row(
        modifier = a_2.f(
            Modifier
                .fillMaxWidth()
                .height(64.dp),
            16f
        )
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The weighted title takes the remaining width, so the 7dp by 12dp arrow stays pinned at
        // the trailing edge however long the title is.
        Text(
            text = title,
            color = ThemeColors.backgroundColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The null `contentDescription` makes accessibility services skip the arrow, so the title
        // text alone describes the row.
        Image(
            painter = painterResource(R.drawable.modify_nickname_drill_in),
            contentDescription = null,
            modifier = Modifier
                .width(7.dp)
                .height(12.dp)
        )
    }
}

/**
 * Composes the whole screen. Most switches keep local state here, but the computer-download row
 * has none: it renders `computerDownloadState` as passed in and only calls
 * `onComputerDownloadChange`, so the caller must supply a new state for that switch to move. A
 * null identifier argument shows the unavailable placeholder in its row.
 */
@Composable
fun magicScreen(
    onBack: () -> Unit,
    onSandboxBrowserClick: () -> Unit,
    onAbTestDebugClick: () -> Unit,
    onRelightDebugImportClick: () -> Unit,
    onRelightResultsClick: () -> Unit,
    onReportHistoryClick: () -> Unit,
    onEnvironmentSelected: (RuntimeEnvironment) -> Unit,
    onClearRelightModelsClick: () -> Unit,
    onShareLogsClick: () -> Unit,
    aliyunPushDeviceId: String?,
    businessDeviceId: String?,
    onIdentifierCopy: (String) -> Unit,
    computerDownloadState: RunningBase,
    onComputerDownloadChange: (Boolean) -> Unit
) {
    // Seeded once from `RuntimeEnvironment.current()`. A tap on an environment row updates this
    // value first, so the check mark moves at once, and then calls `onEnvironmentSelected`.
    var environment by remember { mutableStateOf(RuntimeEnvironment.current()) }
    // Holds the detailed-logging flag from the "ai.lm.logging" store, default false. The same
    // store name and key strings are repeated in the toggle lambda below, so a change to one must
    // be made to both or the switch will show one key and write another.
    var showFaceMeshFirst = remember { mutableStateOf(SharedPrefsCache.getBoolean("ai.lm.logging", "detailed_logging_enabled", false)) }
    // Holds the show-3D-button flag; read only here, on first composition, not on resume.
    var showMediapipeEnabled = remember { mutableStateOf(SharedPrefsCache.getBoolean("ai.lm.cam_view", "magic.relight.show3DButton.enabled", false)) }
    // Holds the skip-face-detection flag; read only here, on first composition, not on resume.
    var showHandDetectionEnabled = remember { mutableStateOf(SharedPrefsCache.getBoolean("ai.lm.cam_view", "magic.relight.skipFaceDetection.enabled", false)) }
    // This flag and the three below it are the only ones the resume observer refreshes. Their key
    // strings therefore appear three times each: here, in the observer and in their toggle
    // lambdas.
    val processedJpegCaptureEnabled = remember { mutableStateOf(LumaUtils.isProcessedJpegQualificationEnabled()) }
    val rawModeImageImportEnabled = remember { mutableStateOf(SharedPrefsCache.getBoolean("ai.lm.cam_view", "magic.camera.rawModeImageImport.enabled", false)) }
    var rawDngSandboxRetention = remember { mutableStateOf(SharedPrefsCache.getBoolean("ai.lm.cam_view", "magic.camera.rawDngSandboxRetention.enabled", false)) }
    var relightCaptureProgressEarlyHide = remember { mutableStateOf(SharedPrefsCache.getBoolean("ai.lm.cam_view", "magic.camera.fastCapturePerception.enabled", false)) }
    // Keying the effect on this owner means that if the owner changes, the old observer is removed
    // and a new one is attached to the new lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The values refreshed here are written while the screen is resumed, so any switch showing
    // them recomposes with what is in storage at that moment.
    DisposableEffect(lifecycleOwner) {
        // Re-reads these flags from storage whenever the screen resumes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                processedJpegCaptureEnabled.value = LumaUtils.isProcessedJpegQualificationEnabled()
                rawModeImageImportEnabled.value = SharedPrefsCache.getBoolean("ai.lm.cam_view", "magic.camera.rawModeImageImport.enabled", false)
                rawDngSandboxRetention.value = SharedPrefsCache.getBoolean("ai.lm.cam_view", "magic.camera.rawDngSandboxRetention.enabled", false)
                relightCaptureProgressEarlyHide.value = SharedPrefsCache.getBoolean("ai.lm.cam_view", "magic.camera.fastCapturePerception.enabled", false)
            }
        }
        // A newly added observer is brought up to the lifecycle's current state, so if the screen
        // is already resumed it receives ON_RESUME right away and re-reads once on entry.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer stops a lifecycle that outlives this composition from writing
            // into state holders that are no longer shown.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Holds the relight-on-all-phones setting, read through `RelightPrefs` rather than a raw key,
    // and written back with `setRelightOnAllPhones`.
    var showBackCamCrop = remember { mutableStateOf(RelightPrefs.isRelightOnAllPhones()) }
    var betaEnabled = remember { mutableStateOf(SharedPrefsCache.getBoolean("relight", "imported_image_relight_enabled", false)) }
    var mobileRelightSyncEnabled = remember { mutableStateOf(SharedPrefsCache.getBoolean("relight.mobile_sync", "enabled", false)) }
    // The only flag here that defaults to true when nothing is stored, so on a fresh install the
    // preview LUT switch starts on.
    var realtimePreviewLutEnabled = remember { mutableStateOf(SharedPrefsCache.getBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", true)) }
    var alwaysShowPersonalInfoGuideOnStartup = remember { mutableStateOf(SharedPrefsCache.getBoolean("ai.lm.cam_view", "always_show_personal_info_guide_on_startup", false)) }
    // Stored under the "internal_apk_update" store, separate from the camera flags above.
    var intranetUpdateCheckEnabled = remember { mutableStateOf(SharedPrefsCache.getBoolean("internal_apk_update", "intranet_update_check_enabled", false)) }
    // `background` comes before the system-bar paddings, so the colour fills behind the status and
    // navigation bars while the content stays inside them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColors.primaryText)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // `verticalScroll` comes before `padding`, so the insets belong to the scrolled content
        // and the 40dp bottom gap scrolls into view with the last row.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = 16.dp,
                    end = 16.dp,
                    top = 18.dp,
                    bottom = 40.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DebugNavigationBar(
                title = stringResource(R.string.settings_magic_title),
                onBack = onBack
            )
            Spacer(modifier = Modifier.height(24.dp))
            DebugSectionTitle(text = stringResource(R.string.settings_magic_environment))
            // One row per enum constant, in declaration order. `DEV` shows the development
            // configuration's base URL and every other constant shows production's.
            RuntimeEnvironment.values().forEach { item ->
                val baseUrl = (if (item == RuntimeEnvironment.DEV) CameraApiConfiguration.development()
                else CameraApiConfiguration.production()).baseUrl
                // Compares against the local `environment` state, not the stored setting, so the
                // mark follows the last tap even before the caller acts on it.
                val isSelected = environment == item
                magicEnvironmentRow(
                    title = item.label,
                    url = baseUrl,
                    selected = isSelected,
                    onClick = {
                        environment = item
                        onEnvironmentSelected(item)
                    }
                )
                Spacer(modifier = Modifier.height(10.dp))
            }
            Spacer(modifier = Modifier.height(12.dp))
            DebugSectionTitle(text = stringResource(R.string.settings_magic_push_identifiers))
            // Both identifier rows share `onIdentifierCopy`, which receives only the raw value, so
            // the callback cannot tell which row was copied.
            magicIdentifierRow(
                title = stringResource(R.string.settings_magic_aliyun_push_device_id),
                value = aliyunPushDeviceId,
                unavailableText = stringResource(R.string.settings_magic_identifier_unavailable),
                copyLabel = stringResource(R.string.settings_magic_copy),
                onCopy = onIdentifierCopy
            )
            Spacer(modifier = Modifier.height(10.dp))
            magicIdentifierRow(
                title = stringResource(R.string.settings_magic_business_device_id),
                value = businessDeviceId,
                unavailableText = stringResource(R.string.settings_magic_identifier_unavailable),
                copyLabel = stringResource(R.string.settings_magic_copy),
                onCopy = onIdentifierCopy
            )
            Spacer(modifier = Modifier.height(12.dp))
            DebugSectionTitle(text = stringResource(R.string.settings_debug))
            magicNavigationRow(
                title = stringResource(R.string.settings_sandbox_browser),
                onClick = onSandboxBrowserClick
            )
            Spacer(modifier = Modifier.height(10.dp))
            magicNavigationRow(
                title = stringResource(R.string.settings_relight_debug_import),
                onClick = onRelightDebugImportClick
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Writes the flag to storage before updating state. The resume observer reads this
            // same key, so the switch shows whatever storage holds each time the screen resumes.
            magicToggleRow(
                title = stringResource(R.string.settings_raw_mode_image_import),
                checked = rawModeImageImportEnabled.value,
                onChange = { selected ->
                    SharedPrefsCache.putBoolean("ai.lm.cam_view", "magic.camera.rawModeImageImport.enabled", selected)
                    rawModeImageImportEnabled.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Drives the detailed-logging key through the state holder named `showFaceMeshFirst`.
            magicToggleRow(
                title = stringResource(R.string.settings_detailed_logging),
                checked = showFaceMeshFirst.value,
                onChange = { selected ->
                    SharedPrefsCache.putBoolean("ai.lm.logging", "detailed_logging_enabled", selected)
                    showFaceMeshFirst.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Drives the show-3D-button key through the state holder named `showMediapipeEnabled`.
            magicToggleRow(
                title = stringResource(R.string.settings_show_relight_3d_button),
                checked = showMediapipeEnabled.value,
                onChange = { selected ->
                    SharedPrefsCache.putBoolean("ai.lm.cam_view", "magic.relight.show3DButton.enabled", selected)
                    showMediapipeEnabled.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Drives the skip-face-detection key through the state holder named
            // `showHandDetectionEnabled`.
            magicToggleRow(
                title = stringResource(R.string.settings_skip_relight_face_detection),
                checked = showHandDetectionEnabled.value,
                onChange = { selected ->
                    SharedPrefsCache.putBoolean("ai.lm.cam_view", "magic.relight.skipFaceDetection.enabled", selected)
                    showHandDetectionEnabled.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Persists through `RelightPrefs` instead of `SharedPrefsCache` and keeps the local
            // holder in step.
            magicToggleRow(
                title = stringResource(R.string.settings_relight_on_all_chips),
                checked = showBackCamCrop.value,
                onChange = { selected ->
                    RelightPrefs.setRelightOnAllPhones(selected)
                    showBackCamCrop.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Drives the imported-image relight key in the "relight" store through the holder
            // named `betaEnabled`.
            magicToggleRow(
                title = stringResource(R.string.settings_imported_photo_relight),
                checked = betaEnabled.value,
                onChange = { selected ->
                    SharedPrefsCache.putBoolean("relight", "imported_image_relight_enabled", selected)
                    betaEnabled.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // A `when` used as a value must be exhaustive, and this one has no `else`, so `DEV`
            // and `PROD` are all the constants; a new constant fails compilation here until it
            // gets a URL. The value is recomputed from `RuntimeEnvironment.current()` on each
            // recomposition.
            val mobileSyncUrl = when (RuntimeEnvironment.current()) {
                RuntimeEnvironment.DEV -> "https://pre-mobile-sync.example"
                RuntimeEnvironment.PROD -> "https://mobile-sync.example"
            }
            // Passes `enabled = true`, so this detail row is always tappable. The chosen URL is
            // filled into the detail string resource as its format argument.
            magicToggleDetailRow(
                title = stringResource(R.string.settings_mobile_relight_sync),
                detailText = stringResource(R.string.settings_mobile_relight_sync_detail, mobileSyncUrl),
                checked = mobileRelightSyncEnabled.value,
                enabled = true,
                onChange = { selected ->
                    SharedPrefsCache.putBoolean("relight.mobile_sync", "enabled", selected)
                    mobileRelightSyncEnabled.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // `when` used as a value must cover every RunningBase case, so adding a subtype breaks
            // compilation here until it gets a branch. Only RunningInfo carries a URL to show; the
            // other two share the "off" detail text.
            val computerDownloadDetail = when (computerDownloadState) {
                is RunningInfo -> computerDownloadState.url
                ServerStarting, ServerStopped -> stringResource(R.string.settings_computer_download_off_detail)
            }
            // State mapping: RunningInfo is on and tappable, ServerStopped is off and tappable, and
            // ServerStarting shows as on but cannot be tapped. A tap sends the inverse of `checked`,
            // so ServerStopped sends true and RunningInfo sends false.
            magicToggleDetailRow(
                title = stringResource(R.string.settings_computer_download_files),
                detailText = computerDownloadDetail,
                checked = computerDownloadState !is ServerStopped,
                enabled = computerDownloadState !is ServerStarting,
                onChange = onComputerDownloadChange
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Same write-then-update pattern as the other switches, against the
            // "internal_apk_update" store.
            magicToggleRow(
                title = stringResource(R.string.settings_intranet_update_check),
                checked = intranetUpdateCheckEnabled.value,
                onChange = { selected ->
                    SharedPrefsCache.putBoolean("internal_apk_update", "intranet_update_check_enabled", selected)
                    intranetUpdateCheckEnabled.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Only forwards the tap; the clearing itself happens in the caller's
            // `onClearRelightModelsClick`.
            magicNavigationRow(
                title = stringResource(R.string.settings_clear_relight_models),
                onClick = onClearRelightModelsClick
            )
            Spacer(modifier = Modifier.height(10.dp))
            magicNavigationRow(
                title = stringResource(R.string.settings_share_logs),
                onClick = onShareLogsClick
            )
            Spacer(modifier = Modifier.height(22.dp))
            DebugSectionTitle(text = stringResource(R.string.settings_magic_ab_testing))
            magicNavigationRow(
                title = stringResource(R.string.ab_test_debug_title),
                onClick = onAbTestDebugClick
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Persists through `LumaUtils` instead of a raw key; the resume observer reads it back
            // with the matching getter.
            magicToggleRow(
                title = stringResource(R.string.settings_processed_jpeg_qualification_capture),
                checked = processedJpegCaptureEnabled.value,
                onChange = { selected ->
                    LumaUtils.setProcessedJpegQualificationEnabled(selected)
                    processedJpegCaptureEnabled.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // One of the resume-refreshed flags, so its key must stay identical to the one in the
            // observer above.
            magicToggleRow(
                title = stringResource(R.string.settings_raw_dng_sandbox_retention),
                checked = rawDngSandboxRetention.value,
                onChange = { selected ->
                    SharedPrefsCache.putBoolean("ai.lm.cam_view", "magic.camera.rawDngSandboxRetention.enabled", selected)
                    rawDngSandboxRetention.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Writes the fast-capture-perception key through the holder named
            // `relightCaptureProgressEarlyHide`; this key is also refreshed on resume.
            magicToggleRow(
                title = stringResource(R.string.settings_fast_capture_perception),
                checked = relightCaptureProgressEarlyHide.value,
                onChange = { selected ->
                    SharedPrefsCache.putBoolean("ai.lm.cam_view", "magic.camera.fastCapturePerception.enabled", selected)
                    relightCaptureProgressEarlyHide.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Stores the user's choice under the same key whose default is true in the initial
            // read.
            magicToggleRow(
                title = stringResource(R.string.settings_realtime_preview_lut),
                checked = realtimePreviewLutEnabled.value,
                onChange = { selected ->
                    SharedPrefsCache.putBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", selected)
                    realtimePreviewLutEnabled.value = selected
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            magicToggleRow(
                title = stringResource(R.string.settings_always_show_personal_info_guide_on_startup),
                checked = alwaysShowPersonalInfoGuideOnStartup.value,
                onChange = { selected ->
                    SharedPrefsCache.putBoolean("ai.lm.cam_view", "always_show_personal_info_guide_on_startup", selected)
                    alwaysShowPersonalInfoGuideOnStartup.value = selected
                }
            )
        }
    }
}

/**
 * A 72dp switch row with a second line of detail text. `enabled` turns the whole-row click on or
 * off while the switch image still shows `checked`, so a disabled row can look on but ignore taps.
 * A tap sends `!checked`: a row drawn with `checked = false` calls `onChange(true)`.
 */
@Composable
fun magicToggleDetailRow(
    title: String,
    detailText: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit
) {
    // With the click on the row rather than the image, the title, detail text and switch all act
    // as one touch target.
    Row(
        modifier = a_2.f(
            Modifier
                .fillMaxWidth()
                .height(72.dp),
            16f
        )
            .background(ThemeColors.secondaryText)
            .clickable(
                enabled = enabled,
                onClick = { onChange(!checked) }
            )
            .padding(start = 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = ThemeColors.backgroundColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The detail text is capped at one line, so a long URL from the download state ends in
            // an ellipsis instead of growing the row.
            Text(
                text = detailText,
                color = ThemeColors.overlayColor,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The `checked` flag picks between the two switch drawables, drawn at a fixed 64dp by
        // 50dp; no animation or internal state is involved.
        Image(
            painter = painterResource(
                if (checked) R.drawable.setting_switch_selected
                else R.drawable.setting_switch_nonselected
            ),
            contentDescription = null,
            modifier = Modifier.size(64.dp, 50.dp)
        )
    }
}

/**
 * A 64dp switch row that is always clickable and reports `!checked` through `onChange`. It never
 * flips itself: the image changes only when the caller passes a new `checked`. For example,
 * `magicScreen` stores the value and sets its state holder, which recomposes this row with the
 * selected drawable.
 */
@Composable
fun magicToggleRow(
    title: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit
) {
    Row(
        modifier = a_2.f(
            Modifier
                .fillMaxWidth()
                .height(64.dp),
            16f
        )
            .background(ThemeColors.secondaryText)
            .clickable(onClick = { onChange(!checked) })
            .padding(start = 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The weighted title fills the width beside the 12dp gap and the fixed-size switch, so
        // long titles end in an ellipsis rather than squeezing the image.
        Text(
            text = title,
            color = ThemeColors.backgroundColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.width(12.dp))
        Image(
            painter = painterResource(
                if (checked) R.drawable.setting_switch_selected
                else R.drawable.setting_switch_nonselected
            ),
            contentDescription = null,
            modifier = Modifier.size(64.dp, 50.dp)
        )
    }
}
