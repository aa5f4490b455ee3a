/*
 * Builds the Compose pieces of a login screen. These are a brand header, a phone-number login
 * block for signed-out users, an account card with close-account and logout buttons for signed-in
 * users, and an agreement checkbox row whose text links to policy pages. None of the composables
 * holds state: every checked flag, phone number and name arrives as a parameter, and every tap
 * leaves through a callback. The caller owns that state and must pass updated values back for the
 * UI to change. Sizes come from dimension resources, text sizes are read through textSizeResource,
 * and colours come from SelroDexColors. Within this file the private phone card and primary button
 * are used only by LoginUnauthenticatedSection, while LoginSecondaryActionButton serves the
 * signed-in section.
 */
@file:JvmName("LoginSections")

package app.relight.debug

import ai.ellalin.lumaq.R
import android.util.TypedValue
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws a checkbox beside agreement text in which each known policy phrase is coloured and tagged.
 * A tap on the box, or on text outside any phrase, calls onCheckedChange with the inverse of
 * checked. A tap inside a phrase calls onAgreementPolicyClick with that phrase's policy key
 * instead, so opening a policy never toggles the box.
 */
@Composable
@JvmName("loginAgreementRow")
fun LoginAgreementRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onAgreementPolicyClick: (String) -> Unit,
) {
    val horizontalMargin = dimensionResource(R.dimen.login_agreement_horizontal_margin)
    val checkboxSize = dimensionResource(R.dimen.login_agreement_checkbox_size)
    val checkboxGap = dimensionResource(R.dimen.login_agreement_checkbox_gap)
    // Text size and line height both go through textSizeResource, so each dimen's number is used
    // as sp whatever unit it is declared in.
    val textSize = textSizeResource(R.dimen.login_agreement_text_size)
    val lineHeight = textSizeResource(R.dimen.login_agreement_line_height)
    val agreementText = buildAnnotatedString {
        // The prefix is the whole localized sentence, and links are found by searching it rather
        // than by assembling it from parts. Each translation only has to contain one of a link's
        // phrases word for word.
        val prefix = stringResource(R.string.login_agreement_prefix)
        // Each link lists its phrase in every wording it may appear in and maps all of them to one
        // policy key. A phrase missing from the current prefix is simply never matched. The third
        // link accepts two different English wordings.
        val links = listOf(
            LoginAgreementLink(
                phrases = listOf("《用户协议》", "《使用者協議》", "User Agreement"),
                policy = "user_agreement",
            ),
            LoginAgreementLink(
                phrases = listOf("《隐私政策》", "《隱私政策》", "Privacy Policy"),
                policy = "privacy_policy",
            ),
            LoginAgreementLink(
                phrases = listOf(
                    "《未成年人个人信息保护规则》",
                    "《未成年人個人資訊保護規則》",
                    "Minor Personal Information Protection Rules",
                    "Account Rules",
                ),
                policy = "minor_information_rules",
            ),
        )
        // Highlight each policy phrase found in the prefix and tag it with its policy key.
        var cursor = 0
        while (cursor < prefix.length) {
            // Finds the earliest occurrence, from cursor onward, of any phrase of any link. If two
            // phrases start at the same index, minByOrNull keeps the first one in list order, so
            // the order of links and phrases decides ties.
            val nextLink = links
                .flatMap { link ->
                    link.phrases.mapNotNull { phrase ->
                        val index = prefix.indexOf(phrase, startIndex = cursor)
                        // indexOf returns -1 when the phrase is absent; takeIf turns that into
                        // null so mapNotNull drops it.
                        index.takeIf { it >= 0 }?.let { LoginAgreementPhraseMatch(it, phrase, link.policy) }
                    }
                }
                .minByOrNull { it.index }
            // When no phrase remains after cursor, the rest of the prefix is appended unstyled and
            // the loop ends. If the last phrase ends the string, cursor reaches prefix.length and
            // the loop stops without taking this branch.
            if (nextLink == null) {
                append(prefix.substring(cursor))
                break
            }
            val phrase = nextLink.phrase
            append(prefix.substring(cursor, nextLink.index))
            // The tag must match the one the click handler queries below, and the item is the
            // policy key later handed to onAgreementPolicyClick.
            pushStringAnnotation("login_agreement_policy", nextLink.policy)
            withStyle(SpanStyle(color = SelroDexColors.contentColor)) {
                append(phrase)
            }
            // withStyle pops its own style, so this pop closes the string annotation; without it
            // the tag would also cover all text appended later.
            pop()
            cursor = nextLink.index + phrase.length
        }
    }
    Row(
        modifier = Modifier
            .padding(horizontal = horizontalMargin)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Custom checkbox that is clipped first so the fill stays inside the 4 dp corners. It is
        // filled with contentColor only when checked and keeps a faint white outline in both
        // states.
        Box(
            modifier = Modifier
                .size(checkboxSize)
                .clip(RoundedCornerShape(4.dp))
                .background(if (checked) SelroDexColors.contentColor else Color.Transparent)
                .border(BorderStroke(1.5.dp, Color.White.copy(alpha = 0.24f)), RoundedCornerShape(4.dp))
                .clickable { onCheckedChange(!checked) },
            contentAlignment = Alignment.Center,
        ) {
            // The tick image appears only in the checked state, drawn at the same size as the box.
            if (checked) {
                Image(
                    painter = painterResource(R.drawable.checkbox_selected),
                    contentDescription = null,
                    modifier = Modifier.size(checkboxSize),
                )
            }
        }
        Spacer(modifier = Modifier.width(checkboxGap))
        // The text takes all width left after the box and gap, and wraps onto further lines
        // aligned with the top of the box.
        ClickableText(
            text = agreementText,
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = SelroDexColors.mutedTextColor,
                fontSize = textSize,
                lineHeight = lineHeight,
            ),
            onClick = { offset ->
                agreementText.getStringAnnotations(
                    tag = "login_agreement_policy",
                    start = offset,
                    end = offset,
                ).firstOrNull()?.let { onAgreementPolicyClick(it.item) } ?: onCheckedChange(!checked)
            },
        )
    }
}

/**
 * Shows the brand icon above the wordmark image, centred in a column of fixed height. Both images
 * are laid out from the top, so any height the images and gap do not use stays empty below them.
 */
@Composable
fun LoginHeroSection() {
    val heroHeight = dimensionResource(R.dimen.login_hero_height)
    val iconSize = dimensionResource(R.dimen.login_hero_icon_size)
    val iconCornerRadius = dimensionResource(R.dimen.login_hero_icon_corner_radius)
    val logoGap = dimensionResource(R.dimen.login_hero_logo_gap)
    val wordmarkWidth = dimensionResource(R.dimen.login_hero_wordmark_width)
    val wordmarkHeight = dimensionResource(R.dimen.login_hero_wordmark_height)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(heroHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Crop fills the square icon bounds before the rounded clip is applied, while the wordmark
        // below uses Fit to keep its whole image inside its given width and height.
        Image(
            painter = painterResource(R.drawable.icon_brand),
            contentDescription = null,
            modifier = Modifier
                .size(iconSize)
                .clip(RoundedCornerShape(iconCornerRadius)),
            contentScale = ContentScale.Crop,
        )
        Spacer(modifier = Modifier.height(logoGap))
        Image(
            painter = painterResource(R.drawable.launch_app_name),
            contentDescription = null,
            modifier = Modifier
                .width(wordmarkWidth)
                .height(wordmarkHeight),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Card for a signed-in user showing a fixed avatar label, the nickname and a subtitle, followed by
 * close-account and logout buttons. The buttons get the card's horizontal inset as their margin so
 * their edges line up with the card.
 */
@Composable
fun LoginLoggedInAccountSection(
    nickname: String,
    accountSubtitle: String,
    onCancelAccount: () -> Unit,
    onLogout: () -> Unit,
) {
    val cardInset = dimensionResource(R.dimen.login_logged_in_card_horizontal_inset)
    val cardHeight = dimensionResource(R.dimen.login_logged_in_card_height)
    val cardPadding = dimensionResource(R.dimen.login_logged_in_card_horizontal_padding)
    val avatarSize = dimensionResource(R.dimen.login_logged_in_avatar_size)
    val avatarTextSize = textSizeResource(R.dimen.login_logged_in_avatar_text_size)
    val nameTextSize = textSizeResource(R.dimen.login_logged_in_name_text_size)
    val subtitleTextSize = textSizeResource(R.dimen.login_logged_in_subtitle_text_size)
    val actionTextSize = textSizeResource(R.dimen.login_logged_in_action_text_size)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Padding is applied twice. The first, before the background, is outer margin from the
        // screen edge. The last, after the border, is the inner space between the card edge and
        // its avatar and text.
        Row(
            modifier = Modifier
                .padding(horizontal = cardInset)
                .fillMaxWidth()
                .height(cardHeight)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .border(BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)), RoundedCornerShape(16.dp))
                .padding(horizontal = cardPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(avatarSize)
                    .clip(CircleShape)
                    .background(Color(0xFF545F4E)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "LQ",
                    color = Color.White,
                    fontSize = avatarTextSize,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width is left after the avatar and spacer.
            // Long nicknames and subtitles therefore end in an ellipsis on one line instead of
            // widening the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = nickname,
                    color = SelroDexColors.accentColor,
                    fontSize = nameTextSize,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = accountSubtitle,
                    color = SelroDexColors.mutedTextColor,
                    fontSize = subtitleTextSize,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        LoginSecondaryActionButton(
            label = stringResource(R.string.settings_close_account),
            horizontalMargin = cardInset,
            textSize = actionTextSize,
            onClick = onCancelAccount,
        )
        Spacer(modifier = Modifier.height(8.dp))
        LoginSecondaryActionButton(
            label = stringResource(R.string.settings_logout),
            horizontalMargin = cardInset,
            textSize = actionTextSize,
            onClick = onLogout,
        )
    }
}

/**
 * Shows the known phone number in a card with a small pill on the right that calls onChangePhone.
 * It uses the same horizontal margin resource as the primary button, so the two line up.
 */
@Composable
private fun LoginPhoneCard(
    phoneNumber: String,
    onChangePhone: () -> Unit,
) {
    val horizontalMargin = dimensionResource(R.dimen.login_primary_horizontal_margin)
    val cardHeight = dimensionResource(R.dimen.login_phone_card_height)
    val cardPadding = dimensionResource(R.dimen.login_phone_card_horizontal_padding)
    val textSize = textSizeResource(R.dimen.login_phone_text_size)
    Row(
        modifier = Modifier
            .padding(horizontal = horizontalMargin)
            .fillMaxWidth()
            .height(cardHeight)
            .clip(RoundedCornerShape(16.dp))
            .background(SelroDexColors.buttonColor)
            .border(BorderStroke(1.dp, SelroDexColors.overlayColor), RoundedCornerShape(16.dp))
            .padding(horizontal = cardPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text takes the remaining width and ellipsizes, so the 52 by 28 dp pill
        // keeps its size even with long numbers.
        Text(
            text = phoneNumber,
            modifier = Modifier.weight(1f),
            color = SelroDexColors.accentColor,
            fontSize = textSize,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(modifier = Modifier.width(16.dp))
        Box(
            modifier = Modifier
                .width(52.dp)
                .height(28.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White.copy(alpha = 0.06f))
                .border(
                    BorderStroke(1.dp, SelroDexColors.contentColor.copy(alpha = 0.30f)),
                    RoundedCornerShape(24.dp),
                )
                .clickable(onClick = onChangePhone),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.login_change_phone),
                color = SelroDexColors.contentColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Full-width filled button using the primary margin, height and corner radius from resources. The
 * whole clipped box is the tap target.
 */
@Composable
private fun LoginPrimaryActionButton(
    text: String,
    onClick: () -> Unit,
) {
    val horizontalMargin = dimensionResource(R.dimen.login_primary_horizontal_margin)
    val buttonHeight = dimensionResource(R.dimen.login_primary_button_height)
    val cornerRadius = dimensionResource(R.dimen.login_primary_corner_radius)
    val textSize = textSizeResource(R.dimen.login_primary_text_size)
    Box(
        modifier = Modifier
            .padding(horizontal = horizontalMargin)
            .fillMaxWidth()
            .height(buttonHeight)
            .clip(RoundedCornerShape(cornerRadius))
            .background(SelroDexColors.contentColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = textSize,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Translucent outlined button used by the signed-in section. Unlike the primary button, its height
 * and corners are fixed, while its margin and text size are passed in by the caller.
 */
@Composable
@JvmName("loginSecondaryActionButton")
fun LoginSecondaryActionButton(
    label: String,
    horizontalMargin: Dp,
    textSize: TextUnit,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(horizontal = horizontalMargin)
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .border(BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = SelroDexColors.accentColor,
            fontSize = textSize,
        )
    }
}

/**
 * Shows one of two login layouts depending on whether a phone number is known. With a number, it
 * shows the phone card, a one-tap button and an other-phone link. Without one, it shows only a
 * phone-number login button.
 */
@Composable
fun LoginUnauthenticatedSection(
    phoneNumber: String,
    onOneTapLogin: () -> Unit,
    onPhoneNumberLogin: () -> Unit,
    onOtherPhoneLogin: () -> Unit,
) {
    // isBlank treats an empty or whitespace-only number as absent; for example, "  " falls back to
    // the phone-number login layout.
    val hasPhone = !phoneNumber.isBlank()
    val textSize = textSizeResource(R.dimen.login_secondary_text_size)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (hasPhone) {
            LoginPhoneCard(phoneNumber = phoneNumber, onChangePhone = onOtherPhoneLogin)
            Spacer(modifier = Modifier.height(16.dp))
        }
        // The label and the callback are chosen by the same flag, so the one-tap text always pairs
        // with onOneTapLogin and the phone-login text with onPhoneNumberLogin.
        LoginPrimaryActionButton(
            text = stringResource(if (hasPhone) R.string.login_one_tap else R.string.login_phone_login),
            onClick = if (hasPhone) onOneTapLogin else onPhoneNumberLogin,
        )
        if (hasPhone) {
            Spacer(modifier = Modifier.height(28.dp))
            // This link and the pill on the phone card both call onOtherPhoneLogin. clickable
            // comes before padding, so the 12 dp side padding is part of the tap area, and the 44
            // dp height makes the target taller than the text alone.
            Text(
                text = stringResource(R.string.login_other_phone) + " ›",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .height(44.dp)
                    .clickable(onClick = onOtherPhoneLogin)
                    .padding(horizontal = 12.dp),
                color = SelroDexColors.contentColor,
                fontSize = textSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// Reads a dimension resource's raw value and uses it as an sp text size.
@Composable
fun textSizeResource(id: Int): TextUnit {
    // resolveRefs is true, so a dimen that points to another resource is followed to its final
    // value.
    val value = TypedValue()
    LocalContext.current.resources.getValue(id, value, true)
    // complexToFloat returns the stored number without applying its unit or the display density. A
    // dimen declared as 14dp or as 14sp therefore both become 14.sp.
    return TypedValue.complexToFloat(value.data).sp
}
