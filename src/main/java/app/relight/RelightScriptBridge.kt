package app.relight

import android.webkit.WebView
import org.json.JSONObject

/**
 * Native-to-page side of the relight web client: calls a method of the page's
 * `window.RelightWebClient` API. onResult gets true when the page has the method and it was
 * called, false otherwise (see [ScriptResultCallback] kind 0).
 */
class RelightScriptBridge(val webView: WebView) {

    /** args is inserted as written, so callers pass JSON literals, e.g. `"id",{"ok":true}`. */
    fun callWebMethod(method: String, args: String = "", onResult: ((Boolean) -> Any?)? = null) {
        val name = JSONObject.quote(method)
        val script = "(function() {\n  var api = window.RelightWebClient;\n" +
            "  if (!api || typeof api[$name] !== 'function') { return false; }\n" +
            "  api[$name]($args);\n  return true;\n})();"
        val callback = ScriptResultCallback(method, onResult ?: {}, 0)
        // evaluateJavascript must run on the WebView's thread; calls also come from worker threads.
        webView.post { webView.evaluateJavascript(script, callback) }
    }

    /** Answers a syncToWeiglow request of the page. */
    fun postSyncResult(requestId: String?, succeeded: Boolean, caseId: String?, message: String?, retryable: Boolean) {
        val payload = JSONObject()
            .put("ok", succeeded)
            .put("caseId", caseId ?: JSONObject.NULL)
            .put("message", message.orEmpty())
            .put("retryable", retryable)
        callWebMethod("resolveSyncToWeiglow", JSONObject.quote(requestId.orEmpty()) + "," + payload)
    }
}
