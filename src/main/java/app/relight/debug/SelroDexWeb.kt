/*
 * Shows a web page full screen under a title bar, and covers it with an error panel and retry
 * button when the link is invalid or the page fails to load. SelroDexWebScreen keeps a failure
 * state and a reload token. The embedded WebView reports main-frame errors and finished loads
 * through callbacks that set or clear that failure. Retry works out the failure again from the
 * link check and bumps the token, so a new web view replaces the old one and loads the URL again.
 * Strips the height of the status and navigation bars are painted in the same background color.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import android.annotation.SuppressLint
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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

@Composable
fun SelroDexWebScreen(
    title: String,
    initialUrl: Uri,
    onBack: () -> Unit
) {
    // Starts as INVALID_LINK when the URI fails isValidWebLink, so the error panel shows at once.
    // Otherwise it stays null until a web view callback changes it.
    var failure by remember {
        mutableStateOf(if (initialUrl.isValidWebLink()) null else PageLoadError.INVALID_LINK)
    }
    // Bumped on retry so the web view is recreated.
    var reloadToken by remember { mutableIntStateOf(0) }

    // The outer Box lets the inset strips below be laid over the top and bottom edges of the
    // padded column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoginColors.accentColor),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(LoginColors.accentColor)
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            OperationWebNavigationBar(title, onBack)

            // clipToBounds keeps the native web view inside this area. The failure view is
            // composed after the web view in the same Box, so it is drawn on top of it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .background(LoginColors.accentColor),
                contentAlignment = Alignment.TopStart
            ) {
                // This checks the link itself rather than failure. After a load error the web view
                // therefore stays behind the error panel, while an invalid link never creates one.
                if (initialUrl.isValidWebLink()) {
                    // A new reloadToken changes the key, so Compose drops this subtree, which
                    // releases and destroys the old WebView, and runs the factory again.
                    key(reloadToken) {
                        SelroDexWebView(
                            url = initialUrl,
                            onError = { failure = PageLoadError.LOAD_FAILED },
                            onLoaded = { failure = null },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
                // Whenever failure is non-null, the panel is drawn over the page. On retry with a
                // valid link, failure goes back to null, and a repeated main-frame error sets it
                // to LOAD_FAILED again.
                failure?.let { error ->
                    OperationWebFailureView(
                        error = error,
                        onRetry = {
                            failure = if (initialUrl.isValidWebLink()) null else PageLoadError.INVALID_LINK
                            reloadToken++
                        }
                    )
                }
            }
        }

        // Fills a strip the height of the status bar inset at the top with the screen background.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(LoginColors.accentColor)
        )
        // Does the same at the bottom for the navigation bar inset.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .windowInsetsBottomHeight(WindowInsets.navigationBars)
                .background(LoginColors.accentColor)
        )
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SelroDexWebView(
    url: Uri,
    onError: () -> Unit,
    onLoaded: () -> Unit,
    modifier: Modifier
) {
    // The URL is read only in factory and there is no update block. A page therefore loads once
    // per web view instance, and loading again depends on the caller recreating it, as the
    // reloadToken key does.
    AndroidView(
        modifier = modifier.clipToBounds(),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    // This flag belongs to one web view and is never reset. After one main-frame
                    // failure, that instance never calls onLoaded again.
                    private var mainFrameFailed = false

                    override fun onPageFinished(view: WebView?, url: String?) {
                        // A failed main frame still finishes; keep the failure shown.
                        if (!mainFrameFailed) onLoaded()
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        // Errors for subresources such as images or scripts are ignored, and a
                        // null request counts as not main frame.
                        if (request?.isForMainFrame == true) {
                            mainFrameFailed = true
                            onError()
                        }
                    }
                }
                loadUrl(url.toString())
            }
        },
        onRelease = { webView -> webView.destroy() }
    )
}

/**
 * Picks the message by error kind: INVALID_LINK gets the invalid-link text, and any other value
 * gets the loading-failed text.
 */
@Composable
fun OperationWebFailureView(
    error: PageLoadError,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LoginColors.accentColor)
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(
                if (error == PageLoadError.INVALID_LINK) {
                    R.string.settings_operation_position_invalid_link
                } else {
                    R.string.settings_operation_position_web_loading_failed
                }
            ),
            color = LoginColors.translucentWhite,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(14.dp))
        // This is the retry button, shaped as a pill at least 112dp wide and 44dp tall. clip comes
        // before background so that the fill takes the rounded shape.
        Box(
            modifier = Modifier
                .widthIn(min = 112.dp)
                .height(44.dp)
                .clip(CircleShape)
                .background(LoginColors.secondaryColor)
                .clickable(onClick = onRetry),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.settings_operation_position_retry),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Wraps the shared navigation bar with the screen background and the link color for its title and
 * icon text.
 */
@Composable
fun OperationWebNavigationBar(
    title: String,
    onBack: () -> Unit
) {
    LumaQNavigationBar(
        title = title,
        onBack = onBack,
        backgroundColor = LoginColors.accentColor,
        textColor = LoginColors.linkColor
    )
}

/**
 * Holds the screen background as an ARGB int, computed once when the file class loads. It is
 * exposed to Java as a plain static field.
 */
@JvmField
val backgroundArgb = LoginColors.accentColor.toArgb()

/**
 * Holds Android's opaque white as an ARGB int, also exposed as a static field.
 */
@JvmField
val whiteArgb = android.graphics.Color.WHITE
