/*
 * Shows a full-screen legal document page: a top navigation bar over an embedded WebView that
 * loads an https address, with a failure panel drawn on top when the link is not https or the page
 * failed to load. The caller owns the error flag. The WebView reports main-frame load failures
 * through onError, the caller sets isError, and clearing isError again (for example through retry)
 * makes the WebView load the page again. System bar insets are padded inside the column and then
 * painted in the top bar color, so those areas match the page.
 */
@file:JvmName("LegalDocumentWebComposables")

package app.relight.debug

import ai.ellalin.lumaq.R
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.ui.common.LumaQNavigationBar

/**
 * Converted to an ARGB int once because WebView.setBackgroundColor takes an int, not a Compose
 * Color. It keeps the area behind an unloaded or transparent page the same color as the
 * surrounding screen.
 */
internal val backgroundColor: Int = SelroDexColors.topBarColor.toArgb()

// Opaque white as an ARGB int.
internal val foregroundColor: Int = -1

/**
 * Wraps LumaQNavigationBar with this screen's fixed colors and passes the title and back handler
 * through unchanged.
 */
@Composable
internal fun LegalWebNavigationBar(
    title: String,
    onBack: () -> Unit,
) {
    LumaQNavigationBar(
        title = title,
        onBack = onBack,
        backgroundColor = SelroDexColors.topBarColor,
        textColor = SelroDexColors.accentColor,
    )
}

/**
 * A centered full-size panel with a message from a string resource and a pill-shaped button. The
 * button label is always the retry string, while the caller chooses what the button does.
 */
@Composable
fun LegalWebFailure(
    messageRes: Int,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SelroDexColors.topBarColor)
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(messageRes),
            color = SelroDexColors.mutedTextColor,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(14.dp))
        // The minimum width keeps the button wide for a short label, and clipping to a circle
        // shape at 44dp height gives rounded pill ends.
        Box(
            modifier = Modifier
                .widthIn(min = 112.dp)
                .height(44.dp)
                .clip(CircleShape)
                .background(SelroDexColors.buttonColor)
                .clickable(onClick = onAction),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.settings_about_retry),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
@JvmName("LegalWebScreen")
internal fun LegalDocumentWebScreen(
    title: String,
    url: Uri,
    isError: Boolean,
    onBack: () -> Unit,
    onReloadRequested: () -> Unit,
    onError: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SelroDexColors.topBarColor),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SelroDexColors.topBarColor)
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LegalWebNavigationBar(
                title = title,
                onBack = onBack,
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .background(SelroDexColors.topBarColor),
                contentAlignment = Alignment.TopStart,
            ) {
                // The WebView is composed only for https addresses, so any other scheme never
                // loads anything and only the failure panel appears.
                if (url.scheme == "https") {
                    LegalWebView(
                        url = url,
                        reloadKey = isError,
                        onPageLoadError = onError,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                when {
                    // The scheme check comes first, so a non-https link shows the invalid-link
                    // message even if isError is true. Its action is onBack because reloading the
                    // same link would not change the result.
                    url.scheme != "https" -> {
                        LegalWebFailure(
                            messageRes = R.string.settings_about_invalid_link,
                            onAction = onBack,
                        )
                    }

                    // This panel is declared after the WebView in the same Box, so it is drawn
                    // over the WebView. The WebView stays composed, so a retry reloads in the
                    // existing view instead of creating a new one.
                    isError -> {
                        LegalWebFailure(
                            messageRes = R.string.settings_about_web_loading_failed,
                            onAction = onReloadRequested,
                        )
                    }
                }
            }
        }
        // The column's statusBarsPadding leaves the status bar area of the outer Box uncovered.
        // This strip fills exactly that inset height with the top bar color.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(SelroDexColors.topBarColor),
        )
        // This is the bottom counterpart, filling the navigation bar inset that the column's
        // navigationBarsPadding leaves.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .windowInsetsBottomHeight(WindowInsets.navigationBars)
                .background(SelroDexColors.topBarColor),
        )
    }
}

@Composable
fun LegalWebView(
    url: Uri,
    reloadKey: Boolean,
    onPageLoadError: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                setBackgroundColor(backgroundColor)
                // Only onReceivedError is overridden, so all other navigation keeps the default
                // WebViewClient behavior.
                webViewClient = object : WebViewClient() {
                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError,
                    ) {
                        // Only a failed main document counts as a load failure.
                        if (request.isForMainFrame) {
                            // This runs from the WebView callback. The caller is expected to set
                            // its error flag, which comes back into this view as reloadKey = true.
                            onPageLoadError()
                        }
                    }
                }
                // The first load happens here in the factory. The update block then compares the
                // view's current URL with the requested one.
                loadUrl(url.toString())
            }
        },
        modifier = modifier.clipToBounds(),
        onRelease = { webView ->
            webView.destroy()
        },
        update = { webView ->
            val wasError = webView.tag == true
            webView.tag = reloadKey
            if (!reloadKey && (wasError || webView.url != url.toString())) {
                // The view's tag stores the reloadKey from the previous update. For example, a
                // load fails, the caller sets true, and the update stores true without loading. On
                // retry the caller sets false, so wasError is true and the page loads again. While
                // not in error, a change of the requested url also triggers a load.
                webView.loadUrl(url.toString())
            }
        },
    )
}
