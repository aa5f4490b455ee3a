/*
 * Renders an SMS phone-login screen in Compose and hosts a captcha page inside a WebView.
 * LumaQSmsLoginScreen takes its login state from the caller and reports user actions back through
 * callbacks. The only state it keeps itself is the invalid-input toast token, and the form keeps
 * its own focus flag. Input is reduced to digits, the get-code button unlocks only for a valid
 * number with no request in flight, and the footer turns policy phrases inside a localized string
 * into tappable links. When the caller sets showCaptcha and supplies a captcha, a modal card loads
 * generated HTML that runs the Aliyun captcha script, restyles its widget and posts results back
 * through a JavaScript bridge.
 */
@file:JvmName("SmsLoginScreenKt")

package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraAuthResponses
import android.util.Base64
import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.ui.common.LumaQBackButton
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Puts the scrolling form, a bottom-pinned agreement footer and a top toast inside one full-screen
 * Box. The agreement dialog and the captcha overlay are emitted after that Box, and only while
 * their flags ask for them. captchaFailureToastToken acts as a trigger. The captcha toast shows
 * while it is positive, and onAliyunRetryToastTimeout fires one second after each new positive
 * value.
 */
@Composable
fun LumaQSmsLoginScreen(
    phoneNumber: String,
    captcha: CameraAuthResponses.Captcha?,
    showCaptcha: Boolean,
    agreementChecked: Boolean,
    showAgreementDialog: Boolean,
    isSending: Boolean,
    isLoading: Boolean,
    isVerifyingCaptcha: Boolean,
    captchaFailureToastToken: Int,
    onPhoneNumberChange: (String) -> Unit,
    onAliyunCaptchaSuccess: (String) -> Unit,
    onAliyunCaptchaFailure: () -> Unit,
    onAliyunCaptchaRetryFailure: () -> Unit,
    onAliyunCaptchaClose: () -> Unit,
    onAliyunRetryToastTimeout: () -> Unit,
    onAgreementCheckedChange: (Boolean) -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onMinorInformationRulesClick: () -> Unit,
    onBack: () -> Unit,
    onGetCode: () -> Unit,
    onAgreementDialogDismiss: () -> Unit,
    onAgreementDialogAccept: () -> Unit,
) {
    // Only the horizontal and top safe-drawing insets go in here. The bottom inset comes only from
    // navigationBarsPadding on the Box.
    val safeInsets = WindowInsets.safeDrawing
        .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        .asPaddingValues()
    val configuration = LocalConfiguration.current
    // The range 1..374 marks narrow devices. For example, 360 gives compact and 411 gives regular.
    // A value of 0, which Configuration uses for an undefined width, falls outside the range and
    // gets the regular layout.
    val isCompactLayout = configuration.smallestScreenWidthDp in 1..374
    // Zero means no toast. Each rejected input adds one, so the value always differs from the last
    // one and restarts the toast's timer. The toast's dismiss callback sets it back to 0.
    var bannerTriggerToken by remember { mutableStateOf(0) }

    // Box children draw in order. The footer therefore sits over the bottom of the scrolling
    // column, and the toast sits over its top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PaletteColors.primaryText)
            .padding(safeInsets)
            .navigationBarsPadding(),
    ) {
        // The navigation bar and the form scroll together.
        Column(
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.TopCenter)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 2.dp, bottom = 140.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            // Scrolls with the form instead of staying pinned, so on short screens the back button
            // moves off-screen along with the content.
            SmsLoginNavigationBar(
                onBack = onBack,
                isCompactLayout = isCompactLayout,
            )
            // A fixed gap of 220dp (compact) or 241dp (regular). It sits inside the scroll column,
            // so a short screen scrolls to reach the field instead of shrinking the gap.
            Spacer(modifier = Modifier.height(if (isCompactLayout) 220.dp else 241.dp))
            // onInvalidPhoneTapped only bumps the local token. The caller never hears about
            // rejected characters; it sees only the filtered digits through onPhoneNumberChange.
            SmsLoginFormSection(
                phoneNumber = phoneNumber,
                isSending = isSending,
                isLoading = isLoading,
                isVerifyingCaptcha = isVerifyingCaptcha,
                isCompactLayout = isCompactLayout,
                onPhoneNumberChange = onPhoneNumberChange,
                onInvalidPhoneTapped = { bannerTriggerToken += 1 },
                onGetCode = onGetCode,
            )
        }

        // Aligned to the bottom of the Box and drawn over the column. The column's 140dp bottom
        // padding gives enough scroll room for the button to move clear of this footer.
        SmsLoginAgreementFooter(
            agreementChecked = agreementChecked,
            onCheckedChange = onAgreementCheckedChange,
            onUserAgreementClick = onUserAgreementClick,
            onPrivacyPolicyClick = onPrivacyPolicyClick,
            onMinorInformationRulesClick = onMinorInformationRulesClick,
            isCompactLayout = isCompactLayout,
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        )

        // Drawn last, so it lies over the form. Its horizontal padding of 28dp or 32dp matches the
        // form section's padding, which makes the toast as wide as the input field.
        SmsInvalidPhoneToast(
            triggerToken = bannerTriggerToken,
            onDismiss = { bannerTriggerToken = 0 },
            isCompactLayout = isCompactLayout,
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.TopCenter)
                .padding(
                    start = if (isCompactLayout) 28.dp else 32.dp,
                    top = 84.dp,
                    end = if (isCompactLayout) 28.dp else 32.dp,
                ),
        )
    }

    // Maps the dialog's policy keys onto the same three callbacks the footer uses. The key strings
    // must match those in SmsLoginAgreementFooter's link list. An unknown key falls through the
    // when and does nothing.
    if (showAgreementDialog) {
        LoginAgreementDialog(
            onCancel = onAgreementDialogDismiss,
            onAccept = onAgreementDialogAccept,
            onPolicyClick = { policy ->
                when (policy) {
                    "user_agreement" -> onUserAgreementClick()
                    "privacy_policy" -> onPrivacyPolicyClick()
                    "minor_information_rules" -> onMinorInformationRulesClick()
                }
            },
        )
    }

    // Both conditions are needed. If showCaptcha is true while captcha is still null, nothing is
    // drawn.
    if (showCaptcha && captcha != null) {
        CaptchaVerificationOverlay(
            captcha = captcha,
            onSuccess = onAliyunCaptchaSuccess,
            onFailure = onAliyunCaptchaFailure,
            onRetryFailure = onAliyunCaptchaRetryFailure,
            onClose = onAliyunCaptchaClose,
            retryToastToken = captchaFailureToastToken,
            onRetryToastTimeout = onAliyunRetryToastTimeout,
        )
    }
}

/**
 * Draws the top bar with a back button and a centered title. It holds no state.
 */
@Composable
fun SmsLoginNavigationBar(
    onBack: () -> Unit,
    isCompactLayout: Boolean,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (isCompactLayout) 14.dp else 16.dp),
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
        // Aligned to the start and the title to the center of the same Box, so the title stays
        // centered on the full width whatever size the button has.
        SmsCircleButton(
            modifier = Modifier.align(androidx.compose.ui.Alignment.CenterStart),
            isCompactLayout = isCompactLayout,
            onClick = onBack,
        )
        Text(
            text = stringResource(R.string.login_sms_title),
            modifier = Modifier.align(androidx.compose.ui.Alignment.Center),
            color = PaletteColors.background,
            fontSize = if (isCompactLayout) 15.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Draws the +country-code phone field and the get-code button. The only state it holds is the
 * field's focus flag, which colors the border.
 */
@Composable
fun SmsLoginFormSection(
    phoneNumber: String,
    isSending: Boolean,
    isLoading: Boolean,
    isVerifyingCaptcha: Boolean,
    isCompactLayout: Boolean,
    onPhoneNumberChange: (String) -> Unit,
    onInvalidPhoneTapped: () -> Unit,
    onGetCode: () -> Unit,
) {
    // Recomputed on every recomposition from the current phoneNumber. No validity result is cached
    // between keystrokes.
    val isValidPhone = CameraApiClients.isValidPhone(phoneNumber)
    // The button stays disabled until the number passes CameraApiClients.isValidPhone and no
    // send, load or captcha check is in flight. This blocks a second request while one is pending.
    val isButtonEnabled = isValidPhone && !isSending && !isLoading && !isVerifyingCaptcha
    // Updated by onFocusChanged on the text field. It only drives the border color: accent when
    // focused, divider color otherwise.
    var isFocused by remember { mutableStateOf(false) }
    val borderColor = if (isFocused) PaletteColors.accent else PaletteColors.dividerColor

    Column(
        modifier = Modifier
            .padding(horizontal = if (isCompactLayout) 28.dp else 32.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        // The clip and the border use the same corner radius (15dp or 16dp), so the background
        // fill and the 1dp stroke share one outline.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isCompactLayout) 60.dp else 64.dp)
                .clip(RoundedCornerShape(if (isCompactLayout) 15.dp else 16.dp))
                .background(PaletteColors.borderColor)
                .border(
                    BorderStroke(1.dp, borderColor),
                    RoundedCornerShape(if (isCompactLayout) 15.dp else 16.dp),
                ),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // The country-code cell has a fixed 75dp width. The field takes the remaining width
            // through weight(1f).
            Row(
                modifier = Modifier
                    .width(75.dp)
                    .height(if (isCompactLayout) 48.dp else 52.dp)
                    .padding(start = 14.dp, end = 15.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.login_sms_country_code),
                    color = Color.White,
                    fontSize = if (isCompactLayout) 14.sp else 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(if (isCompactLayout) 48.dp else 52.dp)
                    .background(PaletteColors.dividerColor),
            )
            // Keeps only digits. For example, with phoneNumber "138", typing "1384" passes
            // unchanged and reaches onPhoneNumberChange. Pasting "138a" filters to "138". That
            // differs from the raw value, so the toast fires, but it equals the current number, so
            // no change is sent and the field stays "138". No length limit is applied here.
            BasicTextField(
                value = phoneNumber,
                onValueChange = { value ->
                    val digits = value.filter { it.isDigit() }
                    if (digits != value) {
                        // Fires on any non-digit in the new value, including pasted spaces or a
                        // leading +. This holds even when the digits that remain are valid.
                        onInvalidPhoneTapped()
                    }
                    if (digits != phoneNumber) {
                        // Skipped when filtering gives back the current number, so rejected
                        // characters don't cause a redundant state update upstream.
                        onPhoneNumberChange(digits)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(if (isCompactLayout) 48.dp else 52.dp)
                    .onFocusChanged { isFocused = it.isFocused }
                    .padding(horizontal = if (isCompactLayout) 14.dp else 16.dp),
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = if (isCompactLayout) 15.sp else 16.sp,
                ),
                cursorBrush = SolidColor(PaletteColors.accent),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = androidx.compose.ui.Alignment.CenterStart,
                    ) {
                        innerTextField()
                    }
                },
            )
        }

        Spacer(modifier = Modifier.height(if (isCompactLayout) 14.dp else 16.dp))

        // Disabled state uses the border color and a half-transparent label. clickable(enabled =
        // false) ignores taps, so onGetCode cannot fire for an invalid number or while a request
        // is in flight.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isCompactLayout) 52.dp else 56.dp)
                .clip(RoundedCornerShape(if (isCompactLayout) 15.dp else 16.dp))
                .background(if (isButtonEnabled) PaletteColors.accent else PaletteColors.borderColor)
                .border(
                    BorderStroke(1.dp, PaletteColors.dividerColor),
                    RoundedCornerShape(if (isCompactLayout) 15.dp else 16.dp),
                )
                .clickable(enabled = isButtonEnabled, onClick = onGetCode),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            // Shows the sending label while isSending or isVerifyingCaptcha is set. When only
            // isLoading is set, the button is disabled but keeps the get-code label.
            Text(
                text = stringResource(
                    if (isSending || isVerifyingCaptcha) R.string.login_sms_sending else R.string.login_sms_get_code,
                ),
                color = if (isButtonEnabled) Color.White else Color.White.copy(alpha = 0.5f),
                fontSize = if (isCompactLayout) 15.sp else 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shows a one-second invalid-number banner. The token both decides whether the banner is visible
 * and keys the dismiss timer.
 */
@Composable
fun SmsInvalidPhoneToast(
    triggerToken: Int,
    onDismiss: () -> Unit,
    isCompactLayout: Boolean,
    modifier: Modifier,
) {
    // Returns before LaunchedEffect is entered. When the token drops to 0, the effect leaves
    // composition and any pending delay is cancelled.
    if (triggerToken <= 0) return

    // Keyed on the token, so a new bump cancels the running delay and starts a fresh one-second
    // wait. Rapid invalid input keeps the banner up until one second after the last rejection.
    LaunchedEffect(triggerToken) {
        delay(1000)
        onDismiss()
    }

    // The caller's modifier comes first, so its alignment and padding apply before fillMaxWidth
    // and the fixed height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(if (isCompactLayout) 52.dp else 56.dp)
            .clip(RoundedCornerShape(if (isCompactLayout) 15.dp else 16.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .border(
                BorderStroke(1.dp, PaletteColors.dividerColor),
                RoundedCornerShape(if (isCompactLayout) 15.dp else 16.dp),
            ),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_login_sms_invalid_phone),
                contentDescription = null,
                modifier = Modifier.size(if (isCompactLayout) 24.dp else 26.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.login_sms_invalid_phone),
                color = Color.White,
                fontSize = if (isCompactLayout) 15.sp else 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = if (isCompactLayout) 22.sp else 24.sp,
            )
        }
    }
}

/**
 * Draws the agreement checkbox and a text line whose policy phrases are tappable. A tap on a
 * phrase opens that policy, and a tap elsewhere on the text only ever checks the box.
 */
@Composable
@Suppress("LongParameterList")
fun SmsLoginAgreementFooter(
    agreementChecked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onMinorInformationRulesClick: () -> Unit,
    isCompactLayout: Boolean,
    modifier: Modifier,
) {
    // Comes from the current locale's resources. A phrase becomes a link only if it appears
    // verbatim in this string. Any phrase that is not found stays plain text without a warning.
    val agreementPrefix = stringResource(R.string.login_agreement_prefix)
    // Remembered with no keys, so the list is built once per composition. Each policy lists the
    // spellings it may take in the different localized prefixes.
    val policyLinks = remember {
        listOf(
            SmsAgreementLink(
                policy = "user_agreement",
                phrases = listOf(
                    "\u300a\u7528\u6237\u534f\u8bae\u300b",
                    "\u300a\u4f7f\u7528\u8005\u5354\u8b70\u300b",
                    "User Agreement",
                ),
            ),
            SmsAgreementLink(
                policy = "privacy_policy",
                phrases = listOf(
                    "\u300a\u9690\u79c1\u653f\u7b56\u300b",
                    "\u300a\u96b1\u79c1\u653f\u7b56\u300b",
                    "Privacy Policy",
                ),
            ),
            SmsAgreementLink(
                policy = "minor_information_rules",
                phrases = listOf(
                    "\u300a\u672a\u6210\u5e74\u4eba\u4e2a\u4eba\u4fe1\u606f\u4fdd\u62a4\u89c4\u5219\u300b",
                    "\u300a\u672a\u6210\u5e74\u4eba\u500b\u4eba\u8cc7\u8a0a\u4fdd\u8b77\u898f\u5247\u300b",
                    "Minor Personal Information Protection Rules",
                    "Account Rules",
                ),
            ),
        )
    }
    // Each policy phrase found in the prefix becomes a tagged, highlighted span.
    val agreementText = buildAnnotatedString {
        var searchIndex = 0
        while (searchIndex < agreementPrefix.length) {
            // Looks up every phrase of every link from the current position and keeps the earliest
            // hit. minByOrNull keeps the first of equal indexes, so if two phrases start at the
            // same spot, the one listed first wins.
            val nextLink = policyLinks
                .flatMap { link ->
                    link.phrases.mapNotNull { phrase ->
                        val index = agreementPrefix.indexOf(phrase, startIndex = searchIndex)
                        if (index >= 0) {
                            SmsAgreementPhraseMatch(
                                index = index,
                                phrase = phrase,
                                policy = link.policy,
                            )
                        } else {
                            null
                        }
                    }
                }
                .minByOrNull { it.index }

            // No phrase remains after searchIndex, so the rest of the prefix goes in as plain text
            // and the scan stops.
            if (nextLink == null) {
                append(agreementPrefix.substring(searchIndex))
                break
            }

            // Plain text between the previous match and this one. It is empty when two phrases
            // touch.
            append(agreementPrefix.substring(searchIndex, nextLink.index))
            // The tag and the policy key here must match those read back in ClickableText's
            // onClick. The same key strings also appear in the dialog mapping.
            pushStringAnnotation(tag = "sms_agreement_policy", annotation = nextLink.policy)
            withStyle(SpanStyle(color = PaletteColors.accent)) {
                append(nextLink.phrase)
            }
            pop()
            // Moves past the whole matched phrase, so a phrase contained inside a longer one
            // already matched is not matched again. Each pass moves forward by at least the phrase
            // length, so the loop always ends.
            searchIndex = nextLink.index + nextLink.phrase.length
        }
    }

    // The row is top-aligned, so the 18dp checkbox lines up with the first line of text when the
    // text wraps.
    Row(
        modifier = modifier,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        verticalAlignment = androidx.compose.ui.Alignment.Top,
    ) {
        // A tap here toggles both ways, unlike a tap on the text, which can only check the box.
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (agreementChecked) PaletteColors.accent else Color.Transparent)
                .border(
                    BorderStroke(1.5.dp, Color.White.copy(alpha = 0.24f)),
                    RoundedCornerShape(4.dp),
                )
                .clickable { onCheckedChange(!agreementChecked) },
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            // The selected drawable is drawn only when checked. When unchecked, the box is a
            // transparent square with a 24%-white border.
            if (agreementChecked) {
                Image(
                    painter = painterResource(R.drawable.checkbox_selected),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
        }

        Spacer(modifier = Modifier.width(10.dp))

        // The annotation lookup uses the tapped character offset as both start and end, so only a
        // tag covering that exact character counts.
        ClickableText(
            text = agreementText,
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = PaletteColors.disabledColor,
                fontSize = if (isCompactLayout) 11.sp else 12.sp,
                lineHeight = if (isCompactLayout) 15.sp else 16.sp,
            ),
            onClick = { offset ->
                val annotation = agreementText
                    .getStringAnnotations(tag = "sms_agreement_policy", start = offset, end = offset)
                    .firstOrNull()
                    ?.item
                when (annotation) {
                    "user_agreement" -> onUserAgreementClick()
                    "privacy_policy" -> onPrivacyPolicyClick()
                    "minor_information_rules" -> onMinorInformationRulesClick()
                    else -> {
                        // A tap outside any policy phrase checks the box when it is unchecked, and
                        // does nothing when it is already checked.
                        if (!agreementChecked) {
                            onCheckedChange(true)
                        }
                    }
                }
            },
        )
    }
}

/**
 * Wraps LumaQBackButton. The only change is 2dp of extra padding in the compact layout.
 */
@Composable
fun SmsCircleButton(
    onClick: () -> Unit,
    isCompactLayout: Boolean,
    modifier: Modifier,
) {
    LumaQBackButton(
        onClick = onClick,
        modifier = modifier,
        padding = if (isCompactLayout) 2.dp else 0.dp,
    )
}

/**
 * Builds a self-contained HTML page around the Aliyun captcha script and shows it in a WebView
 * that is wired to a JavaScript bridge. The page is rebuilt and reloaded only when the captcha or
 * the localized title changes.
 */
@Composable
fun CaptchaWebView(
    captcha: CameraAuthResponses.Captcha,
    onSuccess: (String) -> Unit,
    onFailure: () -> Unit,
    onRetryFailure: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // The page paints this image onto the slider handle it detects. Candidates must be visible, 28
    // to 72px on each side, and start at or below 55% of the viewport height. Each scores 160
    // minus the distance of its width and height from 48px, plus 160 for a chevron-like character
    // and plus 80 for slide or handler in its id or class. For example, a 40×40 node with class
    // "slider" scores 144 + 80 = 224. The best node gets the image, its text and children hidden,
    // and its track moved 10px down.
    val sliderHandleImageDataUrl = remember {
        // Read once per composition and Base64-encoded with NO_WRAP, so the data URL has no line
        // breaks when it is quoted into the script. The track is the first of up to four ancestors
        // at least 180px wide and 36 to 72px tall. The fill width is the distance from the track's
        // left edge to the handle's right edge, clamped to the track: track left 20, handle left
        // 120 and width 48 give 148px.
        context.resources.openRawResource(R.drawable.aliyun_captcha_slider_handle).use { input ->
            "data:image/png;base64," + Base64.encodeToString(input.readBytes(), Base64.NO_WRAP)
        }
    }
    // The page bolds the innermost element whose whitespace-free text equals this title. If the
    // title is blank, that step is skipped.
    val securityCertificationTitle = stringResource(
        R.string.login_sms_captcha_certification_title,
    )
    // The page calls initCaptcha on load, or at once if the document is already complete.
    // getInstance then starts a MutationObserver whose callbacks are merged into at most one
    // restyle per animation frame, plus restyles at 0, 120 and 360ms. During a drag, the handle's
    // own events and window events keep a single requestAnimationFrame loop redrawing the progress
    // fill for 1600ms after a press, 240ms after a move and 900ms after a release. A data
    // attribute stops the listeners from being attached twice.
    val html = remember(captcha, securityCertificationTitle) {
        // Each restyle pass does several things. It paints shell nodes white, meaning the page
        // roots and any node nearly as wide as the viewport that is either at least 72% of its
        // height or in its bottom 96px; at 332px this means at least 308 wide and 239 tall. It
        // hides the innermost text containing certifyid, and it hides close-like controls within
        // the top-right 72px corner.
        val config = captcha.clientConfig
        // Values from clientConfig win. A missing clientConfig, or a null sceneId in it, falls
        // back to the captcha's own sceneId, and then to an empty string.
        val sceneId = config?.sceneId ?: captcha.sceneId.orEmpty()
        // Written into window.AliyunCaptchaConfig in a script tag placed before the captcha script
        // tag, so the values are already set when that script runs.
        val prefix = config?.prefix ?: captcha.prefix.orEmpty()
        // Falls back to "cn" only when clientConfig itself is null. A clientConfig without a
        // region is not covered here.
        val region = config?.region ?: "cn"
        // In popup mode the page clicks its off-screen trigger button once, 120ms after the
        // instance arrives, so the challenge opens without a user tap. The hasPresentedCaptcha
        // flag stops any repeat. In other modes nothing is clicked.
        val mode = config?.mode ?: "popup"

        """
        <!doctype html>
        <html>
        <head>
        <meta charset="utf-8" />
        <meta name="viewport" content="width=device-width,initial-scale=1,user-scalable=no" />
        <script>
        window.AliyunCaptchaConfig = {
          region: ${jsonQuote(region)},
          prefix: ${jsonQuote(prefix)}
        };
        </script>
        <script src="https://o.alicdn.com/captcha-frontend/aliyunCaptcha/AliyunCaptcha.js"></script>
        <style>
        html, body {
          margin: 0;
          padding: 0;
          width: 100%;
          height: 332px;
          overflow: hidden;
          background: #ffffff;
          color: #121218;
          font-family: -apple-system, BlinkMacSystemFont, "Helvetica Neue", sans-serif;
          box-sizing: border-box;
        }
        #captcha-container {
          width: 100%;
          height: 332px;
          display: flex;
          flex-direction: column;
          align-items: stretch;
          justify-content: flex-start;
          overflow: hidden;
          background: #ffffff;
          box-sizing: border-box;
        }
        #captcha-element {
          width: 100%;
          height: 100%;
          display: flex;
          justify-content: flex-start;
          align-items: stretch;
          overflow: hidden;
          background: #ffffff;
          box-sizing: border-box;
        }
        #captcha-container,
        #captcha-element,
        #captcha-container *,
        #captcha-element * {
          box-shadow: none !important;
        }
        #captcha-button {
          position: absolute;
          left: -9999px;
          top: -9999px;
          width: 1px;
          height: 1px;
          padding: 0;
          border: 0;
          opacity: 0;
          pointer-events: none;
        }
        </style>
        </head>
        <body>
        <div id="captcha-container">
        <div id="captcha-element"></div>
        <button id="captcha-button" type="button"></button>
        </div>
        <script>
        var captcha;
        var captchaMode = ${jsonQuote(mode)};
        var hasPresentedCaptcha = false;
        var sliderHandleImageURL = ${jsonQuote(sliderHandleImageDataUrl)};
        var securityCertificationTitle = ${jsonQuote(securityCertificationTitle)};
        var pendingCaptchaContentSync = false;
        var sliderStyleRefreshFrame = 0;
        var sliderStyleRefreshUntil = 0;
        function post(type, payload) {
          window.androidAliyunCaptcha.postMessage(JSON.stringify({ type: type, payload: payload || '' }));
        }
        function hideCertifyIdText(root) {
          var nodes = Array.prototype.slice.call(root.querySelectorAll('*'));
          for (var index = 0; index < nodes.length; index += 1) {
            var node = nodes[index];
            var text = (node.innerText || node.textContent || '').replace(/\s+/g, '').toLowerCase();
            if (text.indexOf('certifyid') === -1) { continue; }
            var childHasCertifyId = Array.prototype.slice.call(node.querySelectorAll('*')).some(function(child) {
              return (child.innerText || child.textContent || '').replace(/\s+/g, '').toLowerCase().indexOf('certifyid') !== -1;
            });
            if (childHasCertifyId) { continue; }
            node.style.setProperty('display', 'none', 'important');
            node.style.setProperty('opacity', '0', 'important');
            node.style.setProperty('visibility', 'hidden', 'important');
            node.style.setProperty('pointer-events', 'none', 'important');
          }
        }
        function hideAliyunCloseOnly(root) {
          var viewportWidth = window.innerWidth || document.documentElement.clientWidth || 332;
          var nodes = Array.prototype.slice.call(root.querySelectorAll('*'));
          for (var index = 0; index < nodes.length; index += 1) {
            var node = nodes[index];
            var rect = node.getBoundingClientRect();
            if (!rect || rect.top > 72 || rect.right < viewportWidth - 72 || rect.width < 12 || rect.height < 12 || rect.width > 72 || rect.height > 72) {
              continue;
            }
            var text = (node.innerText || node.textContent || '').replace(/\s+/g, '').toLowerCase();
            var identity = ((node.id || '') + ' ' + (node.className || '')).toLowerCase();
            if (text !== 'x' && text !== '\u00d7' && text !== '\u2715' && text !== '\u2716' && identity.indexOf('close') === -1 && identity.indexOf('cancel') === -1) {
              continue;
            }
            node.style.setProperty('opacity', '0', 'important');
            node.style.setProperty('visibility', 'hidden', 'important');
            node.style.setProperty('pointer-events', 'none', 'important');
          }
        }
        function syncCaptchaContent() {
          var root = document.body || document.documentElement;
          styleCaptchaPopupShell(root);
          hideCertifyIdText(root);
          hideAliyunCloseOnly(root);
          styleSecurityCertificationTitle(root);
          styleSliderHandle(root);
        }
        function normalizedCaptchaText(value) {
          return (value || '').replace(/\s+/g, '');
        }
        function styleSecurityCertificationTitle(root) {
          var expectedText = normalizedCaptchaText(securityCertificationTitle);
          if (!expectedText) {
            return;
          }
          var nodes = Array.prototype.slice.call(root.querySelectorAll('*'));
          for (var index = 0; index < nodes.length; index += 1) {
            var node = nodes[index];
            if (normalizedCaptchaText(node.innerText || node.textContent) !== expectedText) {
              continue;
            }
            var children = Array.prototype.slice.call(node.querySelectorAll('*'));
            var childHasSameText = children.some(function(child) {
              return normalizedCaptchaText(child.innerText || child.textContent) === expectedText;
            });
            if (childHasSameText) {
              continue;
            }
            node.style.setProperty('font-weight', '600', 'important');
          }
        }
        function styleCaptchaPopupShell(root) {
          var viewportWidth = window.innerWidth || document.documentElement.clientWidth || 332;
          var viewportHeight = window.innerHeight || document.documentElement.clientHeight || 332;
          var nodes = [document.documentElement, document.body, document.getElementById('captcha-container'), document.getElementById('captcha-element')]
            .concat(Array.prototype.slice.call(root.querySelectorAll('*')));
          for (var index = 0; index < nodes.length; index += 1) {
            var node = nodes[index];
            if (!node) {
              continue;
            }
            var rect = node.getBoundingClientRect ? node.getBoundingClientRect() : null;
            var isRootShell = node === document.documentElement || node === document.body || node.id === 'captcha-container' || node.id === 'captcha-element';
            var isPopupShell = rect && rect.width >= viewportWidth - 24 && rect.height >= viewportHeight * 0.72;
            var isBottomShell = rect && rect.width >= viewportWidth - 24 && rect.top >= viewportHeight - 96;
            if (!isRootShell && !isPopupShell && !isBottomShell) {
              continue;
            }
            node.style.setProperty('background', '#ffffff', 'important');
            node.style.setProperty('background-color', '#ffffff', 'important');
            node.style.setProperty('box-shadow', 'none', 'important');
          }
        }
        function presentCaptchaAfterInitialLayout() {
          if (captchaMode !== 'popup' || hasPresentedCaptcha) {
            return;
          }
          var button = document.getElementById('captcha-button');
          if (!button) {
            return;
          }
          hasPresentedCaptcha = true;
          button.click();
        }
        function isGreenishColor(color) {
          var value = color || '';
          var rgbMatches = value.match(/rgba?\(([^)]+)\)/g) || [];
          for (var index = 0; index < rgbMatches.length; index += 1) {
            var match = rgbMatches[index].match(/rgba?\(([^)]+)\)/);
            if (!match) {
              continue;
            }
            var parts = match[1].split(',').map(function(part) { return parseFloat(part.trim()); });
            if (parts.length >= 3 && parts[1] > parts[0] + 8 && parts[1] > parts[2] + 8) {
              return true;
            }
          }
          var hexMatches = value.match(/#[0-9a-fA-F]{6}/g) || [];
          for (var hexIndex = 0; hexIndex < hexMatches.length; hexIndex += 1) {
            var hex = hexMatches[hexIndex].substring(1);
            var red = parseInt(hex.substring(0, 2), 16);
            var green = parseInt(hex.substring(2, 4), 16);
            var blue = parseInt(hex.substring(4, 6), 16);
            if (green > red + 8 && green > blue + 8) {
              return true;
            }
          }
          return false;
        }
        function sliderTrackNode(handleNode) {
          var node = handleNode.parentElement;
          for (var depth = 0; node && depth < 4; depth += 1) {
            var rect = node.getBoundingClientRect();
            if (rect && rect.width >= 180 && rect.height >= 36 && rect.height <= 72) {
              return node;
            }
            node = node.parentElement;
          }
          return handleNode.parentElement;
        }
        function styleSliderProgress(handleNode) {
          var track = sliderTrackNode(handleNode);
          if (!track) {
            return;
          }
          var handleRect = handleNode.getBoundingClientRect();
          if (!handleRect) {
            return;
          }
          var trackRect = track.getBoundingClientRect();
          if (!trackRect || trackRect.width <= 0) {
            return;
          }
          var progressWidth = Math.min(trackRect.width, Math.max(0, handleRect.left - trackRect.left + handleRect.width));
          track.style.setProperty('background', 'rgba(18,18,24,0.05)', 'important');
          track.style.setProperty('background-color', 'rgba(18,18,24,0.05)', 'important');
          track.style.setProperty('border-radius', '16px', 'important');
          var roots = [];
          for (var root = handleNode.parentElement, depth = 0; root && depth < 6; depth += 1) {
            roots.push(root);
            root = root.parentElement;
          }
          var nodes = [track];
          for (var rootIndex = 0; rootIndex < roots.length; rootIndex += 1) {
            nodes = nodes.concat(Array.prototype.slice.call(roots[rootIndex].querySelectorAll('*')));
          }
          for (var index = 0; index < nodes.length; index += 1) {
            var node = nodes[index];
            if (node === handleNode || node.contains(handleNode)) {
              continue;
            }
            var rect = node.getBoundingClientRect();
            if (!rect || rect.width <= 0 || rect.height < 24 || rect.height > 72) {
              continue;
            }
            if (rect.bottom < handleRect.top - 12 || rect.top > handleRect.bottom + 12) {
              continue;
            }
            var style = window.getComputedStyle(node);
            var isProgressNode = node.__lumaqSliderProgress === true
              || isGreenishColor(style.backgroundColor)
              || isGreenishColor(style.backgroundImage);
            if (isProgressNode) {
              node.__lumaqSliderProgress = true;
              node.style.setProperty('background', 'rgba(255,134,155,0.3)', 'important');
              node.style.setProperty('background-color', 'rgba(255,134,155,0.3)', 'important');
              node.style.setProperty('background-image', 'none', 'important');
              node.style.setProperty('left', '0', 'important');
              node.style.setProperty('right', 'auto', 'important');
              node.style.setProperty('width', Math.round(progressWidth) + 'px', 'important');
              node.style.setProperty('pointer-events', 'none', 'important');
              node.style.setProperty('border-radius', '16px', 'important');
              continue;
            }
            if (rect.width < 120) {
              continue;
            }
          }
        }
        function requestSliderStyleRefresh(handleNode, durationMs) {
          sliderStyleRefreshUntil = Math.max(sliderStyleRefreshUntil, Date.now() + durationMs);
          if (sliderStyleRefreshFrame) {
            return;
          }
          function refresh() {
            styleSliderProgress(handleNode);
            if (Date.now() < sliderStyleRefreshUntil) {
              sliderStyleRefreshFrame = requestAnimationFrame(refresh);
            } else {
              sliderStyleRefreshFrame = 0;
            }
          }
          sliderStyleRefreshFrame = requestAnimationFrame(refresh);
        }
        function bindSliderStyleRefresh(handleNode) {
          if (!handleNode || handleNode.getAttribute('data-lumaq-slider-style-bound') === '1') {
            return;
          }
          handleNode.setAttribute('data-lumaq-slider-style-bound', '1');
          var start = function() { requestSliderStyleRefresh(handleNode, 1600); };
          var move = function() { requestSliderStyleRefresh(handleNode, 240); };
          var end = function() { requestSliderStyleRefresh(handleNode, 900); };
          handleNode.addEventListener('touchstart', start, { passive: true });
          handleNode.addEventListener('pointerdown', start);
          handleNode.addEventListener('mousedown', start);
          handleNode.addEventListener('touchmove', move, { passive: true });
          window.addEventListener('touchmove', move, { passive: true });
          window.addEventListener('pointermove', move);
          window.addEventListener('mousemove', move);
          window.addEventListener('touchend', end);
          window.addEventListener('touchcancel', end);
          window.addEventListener('pointerup', end);
          window.addEventListener('pointercancel', end);
          window.addEventListener('mouseup', end);
        }
        function offsetNode(node, key, offset) {
          if (!node || node.getAttribute(key) === offset) {
            return;
          }
          var originalTransform = node.getAttribute(key + '-original-transform');
          if (originalTransform === null) {
            originalTransform = node.style.transform || '';
            node.setAttribute(key + '-original-transform', originalTransform);
          }
          var transform = (originalTransform && originalTransform !== 'none' ? originalTransform + ' ' : '') + 'translateY(' + offset + ')';
          node.style.setProperty('transform', transform, 'important');
          node.setAttribute(key, offset);
        }
        function offsetSliderTrack(handleNode) {
          offsetNode(sliderTrackNode(handleNode), 'data-lumaq-slider-y', '10px');
        }
        function styleSliderHandle(root) {
          var nodes = Array.prototype.slice.call(root.querySelectorAll('*'));
          var bestNode = null;
          var bestScore = -1;
          var viewportHeight = window.innerHeight || document.documentElement.clientHeight || 332;
          for (var index = 0; index < nodes.length; index += 1) {
            var node = nodes[index];
            var style = window.getComputedStyle(node);
            if (style.display === 'none' || style.visibility === 'hidden' || parseFloat(style.opacity || '1') === 0) {
              continue;
            }
            var rect = node.getBoundingClientRect();
            if (!rect || rect.width < 28 || rect.width > 72 || rect.height < 28 || rect.height > 72) {
              continue;
            }
            if (rect.top < viewportHeight * 0.55) {
              continue;
            }
            var text = (node.innerText || node.textContent || '').replace(/\s+/g, '');
            var identity = ((node.id || '') + ' ' + (node.className || '')).toLowerCase();
            var score = 80 - Math.abs(rect.width - 48)
              + 80 - Math.abs(rect.height - 48);
            if (text.indexOf('>') !== -1 || text.indexOf('\u203a') !== -1 || text.indexOf('\u00bb') !== -1) {
              score += 160;
            }
            if (identity.indexOf('slide') !== -1 || identity.indexOf('slider') !== -1 || identity.indexOf('handler') !== -1) {
              score += 80;
            }
            if (score > bestScore) {
              bestScore = score;
              bestNode = node;
            }
          }
          if (!bestNode || bestScore < 20) {
            return;
          }
          bestNode.style.setProperty('background-color', 'transparent', 'important');
          bestNode.style.setProperty('background-image', 'url("' + sliderHandleImageURL + '")', 'important');
          bestNode.style.setProperty('background-repeat', 'no-repeat', 'important');
          bestNode.style.setProperty('background-position', 'center', 'important');
          bestNode.style.setProperty('background-size', '64px 64px', 'important');
          bestNode.style.setProperty('border', '0', 'important');
          bestNode.style.setProperty('border-radius', '16px', 'important');
          bestNode.style.setProperty('box-shadow', 'none', 'important');
          bestNode.style.setProperty('color', 'transparent', 'important');
          bestNode.style.setProperty('font-size', '0', 'important');
          bestNode.style.setProperty('z-index', '4', 'important');
          var children = Array.prototype.slice.call(bestNode.querySelectorAll('*'));
          for (var childIndex = 0; childIndex < children.length; childIndex += 1) {
            children[childIndex].style.setProperty('opacity', '0', 'important');
          }
          styleSliderProgress(bestNode);
          bindSliderStyleRefresh(bestNode);
          offsetSliderTrack(bestNode);
        }
        function requestCaptchaContentSync() {
          if (pendingCaptchaContentSync) {
            return;
          }
          pendingCaptchaContentSync = true;
          requestAnimationFrame(function() {
            pendingCaptchaContentSync = false;
            syncCaptchaContent();
          });
        }
        function observeCaptchaContent() {
          if (window.MutationObserver) {
            new MutationObserver(requestCaptchaContentSync).observe(document.body || document.documentElement, {
              attributes: true,
              childList: true,
              subtree: true
            });
          }
          syncCaptchaContent();
          setTimeout(syncCaptchaContent, 120);
          setTimeout(syncCaptchaContent, 360);
          setTimeout(presentCaptchaAfterInitialLayout, 120);
        }
        function initCaptcha() {
          if (!window.initAliyunCaptcha) {
            post('loadFail', 'initAliyunCaptcha unavailable');
            return;
          }
          window.initAliyunCaptcha({
            SceneId: ${jsonQuote(sceneId)},
            mode: ${jsonQuote(mode)},
            element: '#captcha-element',
            button: '#captcha-button',
            success: function(captchaVerifyParam) {
              post('success', captchaVerifyParam);
            },
            fail: function(result) {
              post('verifyFail', result);
            },
            getInstance: function(instance) {
              captcha = instance;
              observeCaptchaContent();
            },
            slideStyle: {
              width: 268,
              height: 48
            },
            language: 'cn',
            timeout: 5000
          });
        }
        window.addEventListener('error', function(event) {
          post('loadFail', event.message || 'script error');
        });
        if (document.readyState === 'complete') {
          initCaptcha();
        } else {
          window.addEventListener('load', initCaptcha);
        }
        </script>
        </body>
        </html>
        """.trimIndent()
    }

    // Remembered once per composition. The page posts JSON of the form {type, payload} to it:
    // success with the verification parameter, verifyFail with the failure result, and loadFail
    // when the init function is missing or a script error occurs.
    val bridge =
        remember {
            AliyunCaptchaBridge(
                onSuccess = onSuccess,
                onFailure = onFailure,
                onRetryFailure = onRetryFailure,
                onClose = onClose,
            )
        }

    // The factory runs once per WebView. update loads the HTML with a null base URL, and Compose
    // re-runs it when the html value it reads changes. onRelease blanks and destroys the WebView
    // when it leaves composition.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                // Both settings are set before the interface is added and before any page loads,
                // so the first load already runs script and can reach the bridge.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // The page posts its messages through window.androidAliyunCaptcha.
                addJavascriptInterface(bridge, "androidAliyunCaptcha")
            }
        },
        onRelease = { webView ->
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.destroy()
        },
        update = { webView -> webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null) },
    )
}

/**
 * A modal card over a 50%-black scrim. It stacks the captcha WebView, a native close button and
 * the retry-failure toast, in that drawing order.
 */
@Composable
fun CaptchaVerificationOverlay(
    captcha: CameraAuthResponses.Captcha,
    onSuccess: (String) -> Unit,
    onFailure: () -> Unit,
    onRetryFailure: () -> Unit,
    onClose: () -> Unit,
    retryToastToken: Int,
    onRetryToastTimeout: () -> Unit,
) {
    // The scrim Box has no click handler, so a tap outside the card does not close the captcha.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // Its 332dp height matches the fixed 332px page height in the generated CSS. The clip also
        // cuts the WebView to the card's rounded corners.
        Box(
            modifier =
                Modifier
                    .width(332.dp)
                    .height(332.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White),
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
        ) {
            // The 10dp downward offset pushes the bottom 10dp of the page past the card's clipped
            // edge.
            CaptchaWebView(
                captcha = captcha,
                onSuccess = onSuccess,
                onFailure = onFailure,
                onRetryFailure = onRetryFailure,
                onClose = onClose,
                modifier = Modifier
                    .fillMaxSize()
                    .offset(y = 10.dp),
            )
            // Replaces the close control that the page hides in its top-right corner. It has a
            // 44dp touch target with no ripple, sits 10dp down to match the WebView offset, and
            // calls the same onClose as the bridge.
            Box(
                modifier = Modifier
                    .align(androidx.compose.ui.Alignment.TopEnd)
                    .padding(top = 10.dp, end = 2.dp)
                    .size(44.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClose,
                    ),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) {
                // The white square sits behind the icon and covers any part of the web page's own
                // corner controls still showing through.
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .background(Color.White),
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.aliyun_captcha_close),
                        contentDescription = stringResource(R.string.login_sms_captcha_close_content_description),
                        modifier = Modifier.size(19.dp),
                    )
                }
            }
            // Drawn last and centered, so the failure message appears over the captcha widget.
            CaptchaFailureToast(
                retryToastToken = retryToastToken,
                onTimeout = onRetryToastTimeout,
                modifier = Modifier.align(androidx.compose.ui.Alignment.Center),
            )
        }
    }
}

/**
 * Shows the captcha retry-failure message. It uses the same token-and-timer pattern as
 * SmsInvalidPhoneToast.
 */
@Composable
fun CaptchaFailureToast(
    retryToastToken: Int,
    onTimeout: () -> Unit,
    modifier: Modifier,
) {
    // Zero or below hides the toast and removes its timer from composition.
    if (retryToastToken <= 0) return

    // A new token value restarts the one-second timer. onTimeout runs once per value that stays
    // unchanged for a full second.
    LaunchedEffect(retryToastToken) {
        delay(1000)
        onTimeout()
    }

    // 0xCC121218 is ARGB, so the dark fill is about 80% opaque (204 of 255).
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xCC121218))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.login_sms_captcha_retry_failed),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * JSONObject.quote returns the value wrapped in double quotes with quotes, backslashes and control
 * characters escaped. Each interpolated value therefore becomes a single JavaScript string
 * literal.
 */
fun jsonQuote(value: String): String = JSONObject.quote(value)
