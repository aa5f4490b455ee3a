/*
 * Routes WebView navigation, page and failure callbacks by kind, casting host to what that kind
 * expects. For kind 0, host is a no-argument callback, and only the request-based navigation check
 * and onReceivedError act; other hooks use the default WebViewClient. For the campaign activity,
 * each hook first ignores any WebView other than activity.webView, and every failure path ends in
 * onLoadFailed. onPageStarted resets the activity state, and onPageFinished publishes the title
 * and starts exposure unless a failure was already recorded.
 */
package app.relight.debug

import ai.ellalin.lumaq.campaign.LumaQCampaignActivity
import app.album2.isAllowedAppUrl
import app.album2.parseHttpsUri
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Kind 0 blocks non-https navigation and reports main-frame errors to a callback;
 * kind 1 keeps the [LumaQCampaignActivity] WebView on allowed URLs.
 */
class CampaignWebViewClient(
    val host: Any,
    val kind: Int,
) : WebViewClient() {

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Returning true cancels the load; here only kind 1 applies its rules, so a blocked URL is
        // both cancelled and reported.
        if (kind != 1) return super.shouldOverrideUrlLoading(view, url)
        val activity = host as LumaQCampaignActivity
        // Navigations in a WebView that is no longer the activity's current one are always
        // cancelled.
        if (view != activity.webView) return true
        val allowed = isAllowedAppUrl(url)
        if (!allowed) {
            activity.onLoadFailed(url)
        }
        return !allowed
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        when (kind) {
            0 -> {
                // Any scheme other than https, including a missing one, returns true and cancels
                // the navigation.
                return request.url.scheme != "https"
            }
            else -> {
                val activity = host as LumaQCampaignActivity
                if (view != activity.webView) return true
                val url = request.url.toString()
                // Top-level pages must pass the app URL allow-list, while subframes only need to
                // parse as an https URI.
                val allowed = if (request.isForMainFrame) {
                    isAllowedAppUrl(url)
                } else {
                    parseHttpsUri(url) != null
                }
                // Only a blocked main-frame load fails the page; a blocked subframe is cancelled
                // silently.
                if (!allowed && request.isForMainFrame) {
                    activity.onLoadFailed(url)
                }
                return !allowed
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (kind != 1) {
            super.onPageStarted(view, url, favicon)
            return
        }
        val activity = host as LumaQCampaignActivity
        if (view != activity.webView) return
        activity.resetState()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (kind != 1) {
            super.onPageFinished(view, url)
            return
        }
        val activity = host as LumaQCampaignActivity
        if (view != activity.webView) return
        // Once a failure is recorded, the finished page updates neither the title nor exposure
        // tracking.
        if (activity.loadFailed.value) return
        // The URL at finish is checked again, so a load that ended on a disallowed URL still
        // fails; a null URL skips the check.
        if (url != null && !isAllowedAppUrl(url)) {
            activity.onLoadFailed(url)
            return
        }
        val titleState = activity.titleState
        // Keep the previous title while the page has no usable one, unless no page has finished yet.
        val pageTitle = activity.webView?.title?.trim { it <= ' ' }?.ifEmpty { null }
        if (pageTitle != null) {
            titleState.title = pageTitle
        } else if (!titleState.finished) {
            titleState.title = null
        }
        titleState.finish()
        val finishedTitleState = activity.titleState
        finishedTitleState.url = url
        finishedTitleState.finished = true
        activity.pageTitle.value = finishedTitleState.finish()
        // The page counts as visible once it has finished; exposure starts if the page is resumed.
        val analyticsState = activity.analyticsState
        analyticsState.isVisible = true
        activity.trackExposure(analyticsState.beginExposure())
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        when (kind) {
            0 -> {
                // Subresource errors are ignored; only a failed main-frame load invokes the kind-0
                // callback.
                if (request.isForMainFrame) {
                    (host as () -> Unit).invoke()
                }
            }
            else -> {
                val activity = host as LumaQCampaignActivity
                if (view != activity.webView) return
                if (!request.isForMainFrame) return
                activity.onLoadFailed(request.url.toString())
            }
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        if (kind != 1) {
            super.onReceivedHttpError(view, request, errorResponse)
            return
        }
        val activity = host as LumaQCampaignActivity
        if (view != activity.webView) return
        if (!request.isForMainFrame) return
        activity.onLoadFailed(request.url.toString())
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError,
    ) {
        if (kind != 1) {
            super.onReceivedSslError(view, handler, error)
            return
        }
        // The request is cancelled before the WebView check, so a certificate error never proceeds
        // in any WebView.
        handler.cancel()
        val activity = host as LumaQCampaignActivity
        if (view != activity.webView) return
        activity.onLoadFailed(error.url)
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?,
    ): Boolean {
        if (kind != 1) return super.onRenderProcessGone(view, detail)
        val activity = host as LumaQCampaignActivity
        if (view != activity.webView) return true
        // Any exception while reading the dead view's URL becomes null, which is then passed to
        // onLoadFailed.
        val failedUrl = runCatching { view?.url }.getOrNull()
        // Clearing the reference first makes later callbacks from this view fail the
        // current-WebView checks.
        activity.webView = null
        if (view != null) {
            activity.releaseWebView(view)
        }
        activity.onLoadFailed(failedUrl)
        // Returning true tells WebView the render-process loss was handled, so the app process is
        // not killed.
        return true
    }
}
