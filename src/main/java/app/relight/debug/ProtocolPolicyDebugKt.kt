/*
 * A Compose debug screen for a protocol-policy request. It shows fixed request info rows, a button
 * that runs a RelightCallable, and a box with the response. The screen creates two remembered
 * states for the result title and detail. It passes both to the callable together with the
 * coroutine scope, context and API client. It reads them back into DebugResponseBox, so any change
 * made through those states recomposes the response box. The title starts as the "ready" string
 * and the detail starts empty.
 */
@file:JvmName("ProtocolPolicyDebugKt")

package app.relight.debug

import ai.ellalin.lumaq.R
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.relight.RelightCallable

/**
 * A rounded card with a bold title over a smaller detail line. When detail is empty, the title is
 * shown in both lines, so the card is never left with a blank body.
 */
@Composable
fun DebugResponseBox(title: String, detail: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColors.secondaryText)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = ThemeColors.backgroundColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = detail.ifEmpty { title },
            color = ThemeColors.overlayColor,
            fontSize = 13.sp
        )
    }
}

/**
 * Builds the whole debug page as a scrollable column inside a box that pads for the status and
 * navigation bars. The back action is forwarded unchanged to the navigation bar.
 */
@Composable
fun ProtocolPolicyDebugScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one client across recompositions. If getClient returns null, the !! throws
    // NullPointerException during composition rather than showing the screen.
    val client = remember { CameraApiClients.getClient(context) }!!
    // These states live as long as the composable stays in the composition, so a result survives
    // recomposition but not leaving the screen.
    val resultTitle = remember { mutableStateOf(context.getString(R.string.settings_protocol_policy_debug_ready)) }
    val resultDetail = remember { mutableStateOf("") }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColors.primaryText)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DebugNavigationBar(title = stringResource(R.string.settings_protocol_policy_debug), onBack = onBack)

            Spacer(modifier = Modifier.height(24.dp))
            DebugSectionTitle(stringResource(R.string.settings_protocol_policy_debug_request_info))
            DebugInfoRow("platform", "android")
            Spacer(modifier = Modifier.height(10.dp))
            DebugInfoRow("locale", CameraApiClients.localeTag())
            Spacer(modifier = Modifier.height(10.dp))
            // The version shown is a literal, not a value read from the installed package.
            DebugInfoRow("version", "1.5.9")

            Spacer(modifier = Modifier.height(22.dp))
            ProtocolRequestButton(
                text = stringResource(R.string.settings_protocol_policy_debug_request_button),
                onClick = remember(scope, context, client) {
                    val request = RelightCallable(scope, context, client, resultTitle, resultDetail, 2)
                    ({ request.invoke(); Unit })
                }
            )

            Spacer(modifier = Modifier.height(24.dp))
            DebugSectionTitle(stringResource(R.string.settings_protocol_policy_debug_response_content))
            DebugResponseBox(resultTitle.value, resultDetail.value)
        }
    }
}

/**
 * A full-width 52dp accent button whose whole clipped area is clickable. Its label is limited to
 * one line and ellipsized if too long.
 */
@Composable
fun ProtocolRequestButton(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(ThemeColors.accent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = ThemeColors.backgroundColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
