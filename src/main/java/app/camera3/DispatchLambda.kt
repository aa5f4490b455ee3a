/*
 * Implements a three-argument function whose behaviour depends on variant. Target and extra are
 * captured at construction, and the caller supplies the other three arguments. The save path
 * updates the relight activity's save flags and view state. When a web bridge exists, it then
 * either calls the PagerAction callback directly or forwards the result to the page's resolveSave
 * method. The title path builds a composable text row and invokes it at once, and the last path
 * returns whether a point misses every sparkle mask.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.ui.widgets.RetroSparkleOverlayView
import localization.pickLocalizedText
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pelnerex.gallery.PlayMaterialCategory
import org.json.JSONObject
import app.relight.ServiceHolder
import app.gesture.PagerAction
import app.postcard.CollageUtils
import java.util.Locale

/**
 * Variant selects the behaviour: 0 handles a save result, 2 renders a gallery title row, anything
 * else tests sparkle overlap.
 */
class DispatchLambda(
    val target: Any?,
    val extra: Any?,
    val variant: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    @OptIn(ComposeCompilerApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        when (variant) {
            0 -> {
                val activity = target as PolaroidRelightActivity
                val request = extra as ServiceHolder
                val requestId = first as String
                val success = second as Boolean
                val message = third as String
                // On success both strings are empty. On failure the message is resolved with
                // "unknown" as the fallback and paired with the code "native_save_failed".
                activity.reportSaveResult(
                    if (success) "" else PolaroidRelightActivity.resolveErrorMessage(message, "unknown"),
                    if (!success) "native_save_failed" else "",
                    success
                )
                if (success) {
                    // Ordinal 0 only marks the save completed and leaves saveInProgress as it is.
                    // Ordinal 1 clears the in-progress, completed and dirty flags and refreshes
                    // the view. Any other ordinal throws after the result has already been
                    // reported and before the bridge is reached.
                    when (request.service.ordinal) {
                        0 -> activity.saveCompleted = true
                        1 -> {
                            activity.saveInProgress = false
                            activity.saveCompleted = false
                            activity.isDirty = false
                            activity.updateViewState()
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                } else {
                    activity.saveInProgress = false
                    activity.saveCompleted = false
                    activity.updateViewState()
                }
                val bridge = activity.webBridge
                if (bridge != null) {
                    val callback = PagerAction(success, request, activity)
                    // A blank id, whether empty or only whitespace, leaves no page request to
                    // answer, so the callback gets false directly.
                    if (requestId.isBlank()) {
                        callback.invoke(false)
                    } else {
                        val payload = JSONObject().put("ok", success).put("message", message)
                        // The argument string is the quoted id, a comma, then the JSON payload.
                        // For example, id abc with success true and an empty message gives
                        // "abc",{"ok":true,"message":""}.
                        bridge.callWebMethod("resolveSave", JSONObject.quote(requestId) + "," + payload, callback)
                    }
                }
                return Unit
            }

            2 -> {
                // The gallery entry is a materials category: its Chinese and English names.
                val entry = target as PlayMaterialCategory
                // A null locale is accepted here but forced with !! inside the row, so it throws
                // when the row composes.
                val locale = extra as Locale?
                composableLambdaInstance(518748355, true, @Composable { _: LazyItemScope ->
                    Text(
                        text = entry.nameZh.pickLocalizedText(entry.nameEn, locale!!),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(42.dp)
                            .padding(start = 16.dp, top = 14.dp, end = 16.dp),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }).invoke(first, second as Composer, third as Int)
                // The first argument is passed through as the item scope, the second must be the
                // Composer and the third an Int.
                return Unit
            }

            else -> {
                val sparkles = target as List<*>
                val view = extra as RetroSparkleOverlayView
                // The three floats go to hitsAnyMask in the order received, along with the view's
                // current size. The result is negated, so true means no mask was hit.
                return !CollageUtils.hitsAnyMask(
                    first as Float,
                    second as Float,
                    third as Float,
                    sparkles as List<app.postcard.RetroSparkleFaceMask>,
                    view.width,
                    view.height
                )
            }
        }
    }
}
