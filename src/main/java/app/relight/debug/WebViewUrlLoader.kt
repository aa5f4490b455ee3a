/*
 * WebView callback that loads the URI's string form, or does nothing when skipLoad is true.
 */
package app.relight.debug

import android.net.Uri
import android.webkit.WebView

class WebViewUrlLoader(
    val skipLoad: Boolean,
    val url: Uri,
) : (WebView) -> Unit {
    override fun invoke(webView: WebView) {
        if (!skipLoad) {
            webView.loadUrl(url.toString())
        }
    }
}
