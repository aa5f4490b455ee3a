/*
 * Routes a script result string by kind. It either becomes an API availability flag or is parsed
 * into a relight analytics snapshot, and in both cases the result goes to the stored handler.
 */
package app.relight

import android.webkit.ValueCallback
import app.image.RelightCallback
import app.util.Logger
import org.json.JSONObject
import org.json.JSONTokener

// kind 0: host API availability check (first = method name, second = result handler);
// any other kind: relight analytics snapshot (first = snapshot callback).
class ScriptResultCallback(
    private val first: Any?,
    private val second: Any?,
    private val kind: Int
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        when (kind) {
            0 -> {
                val method = first as String?
                @Suppress("UNCHECKED_CAST")
                val onApiAvailability = second as (Boolean) -> Unit
                // Only the exact text true counts as available; anything else, including null,
                // gives false.
                val available = value == "true"

                if (!available) {
                    Logger.warn("RelightScriptBridge", "RelightWebClient host API unavailable: method=$method, result=$value")
                }

                onApiAvailability(available)
            }
            else -> {
                val callback = first as RelightCallback
                val json = value!!
                val result = runCatching {
                    // The value may be a JSON object or a JSON string holding object text, so a
                    // string is parsed a second time; any other value yields null.
                    val parsed = JSONTokener(json).nextValue()
                    val obj = when (parsed) {
                        is JSONObject -> parsed
                        is String -> JSONObject(parsed)
                        else -> null
                    }
                    // Both keys are required. Strength is clamped to 0..100 and angle is wrapped
                    // into 0..359, so -30 becomes (-30 % 360 + 360) % 360 = 330 and 400 becomes
                    // 40.
                    if (obj != null && obj.has("strength") && obj.has("angle")) {
                        RelightAnalyticsSnapshot(
                            obj.optInt("strength", 0).coerceIn(0, 100),
                            (obj.optInt("angle", 0) % 360 + 360) % 360
                        )
                    } else {
                        null
                    }
                }
                // A parse failure is logged, and the callback still receives null.
                result.exceptionOrNull()?.let {
                    Logger.log(5, "RelightScriptBridge", "Ignore invalid relight analytics snapshot: $json", it)
                }
                callback.invoke(result.getOrNull())
            }
        }
    }
}
