package app.relight.debug

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.media3.common.util.f_2
import app.util.Logger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Receives captcha results posted from page script. Every callback runs on the main thread.
 */
class AliyunCaptchaBridge(
    val onSuccess: (String) -> Unit,
    val onFailure: () -> Unit,
    val onRetryFailure: () -> Unit,
    val onClose: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    val handled = AtomicBoolean(false)

    /**
     * WebView calls this on a background thread, so each outcome is posted to the main looper.
     * The page posts {type, payload}: "success" with the captchaVerifyParam, "verifyFail",
     * "loadFail" when the captcha script could not start, or "close".
     */
    @JavascriptInterface
    fun postMessage(rawMessage: String) {
        if (handled.get()) return
        try {
            val message = JSONObject(rawMessage)
            handler.post(f_2(this, 22, message.optString("type"), message.optString("payload")))
        } catch (e: Exception) {
            // Malformed JSON is logged and reported as a failure, also on the main thread.
            Logger.log(Log.WARN, "AliyunCaptchaBridge", "postMessage parse failed.", e)
            handler.post { onFailure() }
        }
    }
}
