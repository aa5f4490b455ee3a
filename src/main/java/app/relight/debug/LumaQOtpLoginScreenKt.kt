/*
 * Runs a phone code login screen: a back button, a masked phone number, a four-digit code entry
 * and a 60-second resend countdown. LumaQOtpLoginScreen keeps all of its state in rememberSaveable
 * variables and passes the code down to SmsOtpCodeSection, which filters what is typed and reports
 * each change back up. A LaunchedEffect keyed on resendChallenge ticks the countdown once a second
 * and then sets canResend, which swaps the seconds label for a resend button. Tapping that button
 * increments the challenge, and that restarts the effect. While the countdown runs,
 * SmsOtpResendButton also serves as a disabled "sent" pill at the bottom.
 */
@file:JvmName("LumaQOtpLoginScreenKt")

package app.relight.debug

import ai.ellalin.lumaq.R
import android.util.TypedValue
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.common.LumaQBackButton
import kotlinx.coroutines.delay

/**
 * Caps the width of the navigation bar and the content column, so on wide screens both stay
 * centred at this width.
 */
private val CONTENT_MAX_WIDTH = 430.dp

/**
 * Holds all screen state itself; callers get only the finished code through onCodeComplete, the
 * back tap through onBack and the resend tap through onResend.
 */
@Composable
internal fun LumaQOtpLoginScreen(
    phoneNumber: String,
    onBack: () -> Unit,
    onCodeComplete: (String) -> Unit,
    onResend: () -> Unit,
) {
    val navigationHorizontalPadding = dimensionResource(R.dimen.login_navigation_horizontal_padding)
    val navigationTopMargin = dimensionResource(R.dimen.login_otp_navigation_top_margin)
    val contentTopMargin = dimensionResource(R.dimen.login_otp_content_top_margin)
    val backButtonVisualInset =
        dimensionResource(R.dimen.login_navigation_back_visual_inset)
    // Uses otpTextSizeResource rather than dimensionResource, because dimensionResource returns Dp
    // and these sizes are needed as sp.
    val otpTextSize = otpTextSizeResource(R.dimen.login_otp_text_size)
    val otpCountdownTextSize = otpTextSizeResource(R.dimen.login_otp_countdown_text_size)
    // Takes only the horizontal and top safe-drawing insets; the bottom is handled by
    // navigationBarsPadding and imePadding on the Box, so the bottom pill rises above the
    // keyboard.
    val insets = WindowInsets.safeDrawing
        .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        .asPaddingValues()
    var code by rememberSaveable { mutableStateOf("") }
    // Counts resend requests, starting at 0; every increment is a new key for the LaunchedEffect,
    // which cancels the running countdown and starts over.
    var resendChallenge by rememberSaveable { mutableIntStateOf(0) }
    var resendInterval by rememberSaveable { mutableIntStateOf(60) }
    var canResend by rememberSaveable { mutableStateOf(false) }
    var showSentHint by rememberSaveable { mutableStateOf(true) }
    // Starts at -1 so that it differs from resendChallenge's initial 0, which makes the very first
    // effect run do the reset and start a fresh 60-second count.
    var countdownChallenge by rememberSaveable { mutableIntStateOf(-1) }

    // Restart the resend countdown whenever a new code is requested.
    LaunchedEffect(resendChallenge) {
        // This effect also runs whenever the composition is recreated, for example after rotation,
        // so the code and countdown are only reset for a challenge not yet started.
        if (countdownChallenge != resendChallenge) {
            countdownChallenge = resendChallenge
            // Clearing the code here drops any digits already typed once a new code is requested.
            code = ""
            resendInterval = 60
            canResend = false
            showSentHint = true
        }
        // Counts down from the saved value rather than from 60, so after rotation a countdown at
        // 37 resumes at 37; if the effect is cancelled by a new key, the coroutine stops at delay.
        while (resendInterval > 0) {
            delay(1000)
            resendInterval -= 1
        }
        // Reached after about 60 one-second ticks, or at once if the saved interval is already 0.
        canResend = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColors.primaryText)
            .padding(insets)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        OtpNavigationBar(
            onBack = onBack,
            horizontalInset = backButtonVisualInset,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = CONTENT_MAX_WIDTH)
                .fillMaxWidth()
                .padding(
                    start = navigationHorizontalPadding,
                    top = navigationTopMargin,
                    end = navigationHorizontalPadding,
                ),
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = CONTENT_MAX_WIDTH)
                .fillMaxWidth()
                .padding(
                    start = navigationHorizontalPadding,
                    top = contentTopMargin,
                    end = navigationHorizontalPadding,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Masks 11-digit numbers, so "13812345678" becomes "+86 138****5678", with
            // substring(7) keeping the last four digits; numbers of any other length are shown
            // whole after the prefix.
            val displayPhone = if (phoneNumber.length == 11) {
                "+86 " + phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7)
            } else {
                "+86 $phoneNumber"
            }

            // onCodeComplete fires each time the filtered code changes to a 4-digit value, not
            // just once per screen.
            SmsOtpCodeSection(
                phoneNumber = displayPhone,
                code = code,
                textSize = otpTextSize,
                onCodeChange = { value ->
                    code = value
                    if (value.length == 4) onCodeComplete(value)
                },
            )

            // The two branches use different spacer heights (20dp and 12dp), so the taller
            // countdown spacer and the shorter button spacer place both at slightly different
            // offsets below the cells.
            if (canResend) {
                Spacer(Modifier.height(20.dp))
                // 显示"重新获取验证码"按钮（在输入框正下方，96x24）
                SmsOtpResendButton(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally),
                    onClick = {
                        resendChallenge += 1
                        onResend()
                    },
                    enabled = true,
                )
            } else {
                // 显示"s后重新获取验证码"
                Spacer(Modifier.height(12.dp))
                // Shows the remaining seconds as, for example, "42s", and recomposes on each tick
                // because resendInterval is state.
                Text(
                    text = "${resendInterval}s",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .height(24.dp),
                    color = ThemeColors.accent,
                    fontSize = otpCountdownTextSize,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The bottom pill appears only while the countdown runs and showSentHint is true; it is
        // passed an empty onClick and enabled = false, so it cannot be tapped.
        if (!canResend && showSentHint) {
            // 显示"已发送验证码"提示条，居中在底部
            SmsOtpResendButton(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = LumaQDimens.SentHintBottomPadding),
                onClick = {},
                enabled = false,
            )
        }
    }
}

/**
 * Stateless: it shows whatever code the caller passes and does not hold typed text itself, so the
 * caller must write the reported value back into code for it to appear.
 */
@Composable
@JvmName("SmsOtpCodeSection")
fun SmsOtpCodeSection(
    phoneNumber: String,
    code: String,
    textSize: TextUnit,
    onCodeChange: (String) -> Unit,
) {
    val keyboardFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on Unit, so it runs once each time this section enters composition, focusing the
    // hidden field and asking for the keyboard; the controller can be null, hence the safe call.
    LaunchedEffect(Unit) {
        keyboardFocusRequester.requestFocus()
        keyboardController?.show()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.login_sms_sent_to),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = textSize,
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = phoneNumber,
            color = Color.White,
            fontSize = textSize,
            fontWeight = FontWeight.SemiBold,
        )

        Spacer(Modifier.height(dimensionResource(R.dimen.login_otp_code_top_gap)))

        // The field's text and cursor are transparent, so the user sees only the four cells drawn
        // in decorationBox while the field itself receives the keystrokes.
        BasicTextField(
            value = code,
            onValueChange = { value ->
                val digits = value.filter { it.isDigit() }.take(4)
                if (digits != code) onCodeChange(digits)
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(keyboardFocusRequester),
            textStyle = TextStyle(color = Color.Transparent),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(Color.Transparent),
            decorationBox = { innerTextField ->
                Box {
                    // Must be called so that the field is laid out and can take input, even though
                    // what it draws is invisible.
                    innerTextField()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // The cell at index code.length is highlighted as the next one to fill.
                        // Once all 4 digits are in, no cell matches, because indexes stop at 3.
                        repeat(4) { index ->
                            OtpDigitCell(
                                text = code.getOrNull(index)?.toString() ?: "",
                                highlighted = index == code.length,
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * The enabled flag picks one of two looks: a 96x24 tappable resend label in the accent colour, or
 * a 166x48 rounded grey pill showing the sent text that cannot be tapped.
 */
@Composable
fun SmsOtpResendButton(
    modifier: Modifier,
    onClick: () -> Unit,
    enabled: Boolean,
) {
    val resendText = stringResource(R.string.login_sms_code_resend)
    val alreadySentText = stringResource(R.string.login_sms_code_sent)

    val boxModifier = if (enabled) {
        modifier
            .height(24.dp)
            .width(96.dp)
    } else {
        modifier
            .width(166.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColors.secondaryText)
    }

    // When enabled is false, clickable ignores taps, so the onClick passed in is never called in
    // pill mode.
    Box(
        modifier = boxModifier.clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (enabled) resendText else alreadySentText,
            color = if (enabled) ThemeColors.accent else Color.White.copy(alpha = 0.3f),
            fontSize = if (enabled) 14.sp else 16.sp,
            fontWeight = if (enabled) FontWeight.Normal else FontWeight.Medium,
        )
    }
}

/**
 * Reads the resource's packed value, resolving references, and turns its number into sp;
 * complexToFloat drops the unit, so a dimen of 16sp gives 16.sp.
 */
@Composable
private fun otpTextSizeResource(id: Int): TextUnit {
    val value = TypedValue()
    LocalContext.current.resources.getValue(id, value, true)
    return TypedValue.complexToFloat(value.data).sp
}

/**
 * Forwards horizontalInset to OtpCircleButton as its elevation argument and places the button at
 * the start edge, centred vertically in the bar.
 */
@Composable
@JvmName("OtpNavigationBar")
fun OtpNavigationBar(
    onBack: () -> Unit,
    horizontalInset: Dp,
    modifier: Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        OtpCircleButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart),
            elevation = horizontalInset,
        )
    }
}

/**
 * Passes its arguments straight to LumaQBackButton, in the order onClick, modifier, elevation.
 */
@Composable
@JvmName("OtpCircleButton")
fun OtpCircleButton(
    onClick: () -> Unit,
    elevation: Dp,
    modifier: Modifier,
) = LumaQBackButton(onClick, modifier, elevation)

/**
 * A 38x64 cell made of a 58dp digit line, a 4dp gap and a 2dp underline (58 + 4 + 2 = 64); the
 * underline turns accent-coloured when highlighted.
 */
@Composable
@JvmName("OtpCodeBox")
fun OtpDigitCell(
    text: String,
    highlighted: Boolean,
) = Column(
    modifier = Modifier
        .width(38.dp)
        .height(64.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp),
        color = Color.White,
        fontSize = 26.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(4.dp))
    // The underline is inset 2dp on each side, so it is 34dp wide inside the 38dp cell.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp)
            .height(2.dp)
            .background(if (highlighted) ThemeColors.accent else Color.White.copy(alpha = 0.1f)),
    )
}
