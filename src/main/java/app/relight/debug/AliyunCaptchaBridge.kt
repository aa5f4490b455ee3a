package app.relight.debug

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import app.util.Logger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Receives captcha results posted from page script. Every callback runs on the main thread.
 */
class AliyunCaptchaBridge(
    private val onSuccess: (CaptchaVerificationResult) -> Unit,
    private val onFailure: () -> Unit,
    private val onRetryFailure: () -> Unit,
    private val onClose: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val handled = AtomicBoolean(false)

    /**
     * WebView calls this on a background thread, so each outcome is posted to the main looper.
     */
    @JavascriptInterface
    fun postMessage(rawMessage: String) {
        if (handled.get()) return
        try {
            val message = JSONObject(rawMessage)
            val type = message.optString("type")
            val payload = message.optString("payload")
            handler.post {
                if (type == "codeResult") {
                    val value = payload.toIntOrNull()
                    // A positive payload is also parsed as the verify param. 0 closes, -20001 goes
                    // to onRetryFailure, and any other value or a non-number fails.
                    when {
                        value == null -> onFailure()
                        value > 0 -> {
                            val certifyId = CaptchaVerifyParam.parse(payload)?.certifyId
                            // A positive code without a certifyId counts as a failure.
                            if (certifyId == null) {
                                onFailure()
                            } else {
                                onSuccess(
                                    CaptchaVerificationResult(
                                        certifyId,
                                        CaptchaVerifyParam.buildVerifyParamForV1(payload),
                                    ),
                                )
                            }
                        }
                        value == 0 -> onClose()
                        value == -20001 -> onRetryFailure()
                        else -> onFailure()
                    }
                } else if (type == "errorResult") {
                    onFailure()
                }
            }
        } catch (e: Exception) {
            // Malformed JSON is logged and reported as a failure, also on the main thread.
            Logger.log(Log.WARN, "AliyunCaptchaBridge", "postMessage parse failed.", e)
            handler.post { onFailure() }
        }
    }
}
