/*
 * Gives one WebViewClient two behaviours, chosen by mode. Mode 0 is built from the relight
 * activity and an asset loader. It serves local assets, blocks outside http(s) requests, sets the
 * page lifecycle, reports first-frame failures and recovers from lost render processes. Mode 1 is
 * built from two callbacks: it calls the first on main-frame load, HTTP or SSL errors and the
 * second on navigation to a URL that is not allowed. target and helper are typed Any and are cast
 * per mode.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidRelightActivity
import android.net.Uri
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import app.image.CreativeFunction
import app.imaging.RelightSupport
import app.relight.debug.CameraApiClients
import app.util.Logger
import app.util.ThreadPools
import org.json.JSONObject

/**
 * The mode decides the runtime types of target and helper, so each public constructor must pass
 * them in the matching order.
 */
class RelightWebViewClient private constructor(
    private val mode: Int,
    private val target: Any,
    private val helper: Any,
) : WebViewClient() {

    /**
     * Mode 1: target is the load-failure callback and helper is the invalid-navigation callback.
     */
    constructor(onLoadFailure: () -> Unit, onInvalidNavigation: () -> Unit) : this(
        1,
        onLoadFailure,
        onInvalidNavigation,
    )

    constructor(activity: PolaroidRelightActivity, loader: WebViewAssetLoader) : this(
        0,
        activity,
        loader,
    )

    /**
     * In mode 0, a non-blank URL becomes stageLabel and, if the bridge exists, the page receives
     * setLifecycle with the JSON string literal "active".
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        if (mode != 0) {
            super.onPageFinished(view, url)
            return
        }
        val activity = target as PolaroidRelightActivity
        super.onPageFinished(view, url)
        if (!url.isNullOrBlank()) {
            activity.stageLabel = url
        }
        val bridge = activity.webBridge
        if (bridge != null) {
            val jsonStr = JSONObject.quote("active")
            bridge.callWebMethod("setLifecycle", jsonStr, CreativeFunction(18))
        }
        Logger.info("PolaroidRelight", "relight web page finished: " + url)
    }

    /**
     * In mode 1 only main-frame errors call the failure callback; subresource errors are ignored.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (mode != 0) {
            if (request?.isForMainFrame == true) {
                (target as Function0<*>).invoke()
            }
            return
        }
        val activity = target as PolaroidRelightActivity
        super.onReceivedError(view, request, error)
        // Errors are reported only before the first relight frame is ready. Error code -8 maps to
        // first_frame_timeout; any other code, for example -2, gives webview_load_failed with
        // reason webview_-2.
        if (request?.isForMainFrame == true && !activity.firstRelightReady) {
            val errorCode = error?.errorCode ?: 0
            val reason = "webview_" + errorCode
            val timeoutReason = if (errorCode == -8) "first_frame_timeout" else "webview_load_failed"
            activity.reportFirstFrameResult(timeoutReason, reason, false)
            val finalReason = PolaroidRelightActivity.classifyTimeoutStatus(timeoutReason)
            activity.reportTaskResult(finalReason, "first_frame", timeoutReason, reason)
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        if (mode == 0) {
            super.onReceivedHttpError(view, request, errorResponse)
        } else if (request?.isForMainFrame == true) {
            (target as Function0<*>).invoke()
        }
    }

    /**
     * In mode 1 the SSL load is cancelled before the failure callback runs.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if (mode == 0) {
            super.onReceivedSslError(view, handler, error)
        } else {
            handler?.cancel()
            (target as Function0<*>).invoke()
        }
    }

    /**
     * Recovery attempts are counted within a window that starts at the first loss and resets after
     * more than 60 s. For example, losses at 0, 10, 20 and 30 s count 1 to 4: the first three post
     * a recovery task and return true, and the fourth reports failure if no frame was ready yet
     * and returns false, which leaves the loss unhandled.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        if (mode != 0) {
            return super.onRenderProcessGone(view, detail)
        }
        val activity = target as PolaroidRelightActivity
        val now = System.currentTimeMillis()
        val lastTime = activity.lastActionTime
        // 超过一分钟后重新计数恢复次数
        if (lastTime == 0L || now - lastTime > 60_000L) {
            activity.lastActionTime = now
            activity.pendingAdjustCount = 0
        }
        activity.pendingAdjustCount++
        val crashed = detail?.didCrash() ?: false
        val msg = "WebView render process gone. didCrash=" + crashed +
                ", recoveryCount=" + activity.pendingAdjustCount
        Logger.warn("PolaroidRelight", msg)
        if (activity.pendingAdjustCount <= 3) {
            val dir = activity.photoDir
            val dbId = activity.materialDbId
            val recoveryAction = TaskRunnable(view, activity, dir, dbId, 3)
            ThreadPools.postToMain(recoveryAction)
            return true
        }
        if (!activity.firstRelightReady) {
            activity.reportFirstFrameResult("webview_process_killed", "render_process_recovery_exhausted", false)
            activity.reportTaskResult("failed", "first_frame", "webview_process_killed", "render_process_recovery_exhausted")
        }
        return false
    }

    /**
     * Any http or https request to a host other than appassets.androidplatform.net gets a 403 text
     * response. Other schemes and the asset host go to the asset loader, and a request without a
     * URL returns null.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (mode != 0) {
            return super.shouldInterceptRequest(view, request)
        }
        val uri = request?.url ?: return null
        var blocked = false
        val scheme = uri.scheme
        if (scheme != null) {
            val isHttp = scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
            if (isHttp) {
                val host = uri.host
                val isAssetHost = if (host == null) false else host.equals("appassets.androidplatform.net", ignoreCase = true)
                blocked = !isAssetHost
            }
        }
        if (blocked) {
            Logger.warn("PolaroidRelight", "blocked external web request: " + uri)
            return RelightSupport.createTextResponse(403, "external request blocked")
        }
        val loader = helper as WebViewAssetLoader
        return loader.shouldInterceptRequest(uri)
    }

    /**
     * Only mode 1 filters navigation. Allowed URLs return false so the WebView loads them;
     * anything else calls the invalid-navigation callback and is cancelled.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (mode != 1) {
            return super.shouldOverrideUrlLoading(view, request)
        }
        val uri = request!!.url
        val allowed = CameraApiClients.isAllowedUrl(uri)
        if (allowed) {
            return false
        }
        (helper as Function0<*>).invoke()
        return true
    }

    /**
     * The older String overload applies the same allow rule to the parsed URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (mode != 1) {
            return super.shouldOverrideUrlLoading(view, url)
        }
        val uri = Uri.parse(url)
        val allowed = CameraApiClients.isAllowedUrl(uri)
        if (allowed) {
            return false
        }
        (helper as Function0<*>).invoke()
        return true
    }
}
