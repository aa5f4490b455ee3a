package androidx.compose.runtime

import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.diagnostics.ImageImportTask
import app.image.RelightCallback
import app.postcard.UpdateNotes
import app.postcard.accentColor
import app.relight.MobileRelightSyncResult
import app.relight.PhotoStore
import app.relight.RelightWebBridge
import app.util.ThreadPools
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Several lambdas merged into one class; [branch] selects which body runs with the two captured
 * values. Branches 1 and 2 are two-argument callbacks; branches 4 and 5 are the header and the
 * scrolling notes of the app update card, composed with [invoke] without arguments.
 */
class ComposeLambda(
    @JvmField val firstCapture: Any?,
    @JvmField val secondCapture: Any?,
    @JvmField val branch: Int
) : Function2<Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Each branch casts the captures and both arguments to the types its body expects, so a
        // mismatch throws ClassCastException rather than running the wrong body.
        when (branch) {
            1 -> {
                // A null callback id becomes a blank string, so null and blank both skip the
                // callback below.
                val callbackId: String = firstCapture as String? ?: ""
                val bridge: RelightWebBridge = secondCapture as RelightWebBridge
                val success: Boolean = p1 as Boolean
                val message: String = p2 as String
                if (!callbackId.isBlank()) {
                    bridge.onSaveResolved.invoke(success, callbackId, message)
                }
                return Unit
            }
            2 -> {
                val store: PhotoStore? = firstCapture as PhotoStore?
                val activity: PolaroidRelightActivity = secondCapture as PolaroidRelightActivity
                val payloadJson: String = p1 as String
                val requestId: String = p2 as String
                // With no store, the request is refused right away. If the activity has no
                // web bridge either, no reply is sent at all.
                if (store == null) {
                    activity.webBridge?.postSyncResult(requestId, false, null, "同步至微光功能未开启", false)
                } else {
                    val callback = RelightCallback(activity, requestId, 12)
                    // Only one sync may run at a time
                    if (!store.busy.compareAndSet(false, true)) {
                        callback.invoke(MobileRelightSyncResult(false, null, "\u5df2\u6709\u540c\u6b65\u4efb\u52a1\u6b63\u5728\u6267\u884c", true))
                    } else {
                        // The sync runs on a named pool thread, off the caller's thread. Its
                        // outcome comes back only through the callback.
                        ThreadPools.executeNamed("relight.mobile.sync", ImageImportTask(8, store, payloadJson, requestId, callback))
                    }
                }
                return Unit
            }
            else -> throw IllegalArgumentException("ComposeLambda: branch $branch is composable content")
        }
    }

    @Composable
    operator fun invoke() {
        when (branch) {
            4 -> {
                val title = firstCapture as String
                val version = secondCapture as String
                Column(Modifier.fillMaxWidth()) {
                    // These test tags are what tests look up, so renaming them breaks those
                    // lookups.
                    Text(
                        title,
                        Modifier.fillMaxWidth().testTag("app_update_title"),
                        color = accentColor,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 29.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        version,
                        Modifier.fillMaxWidth().testTag("app_update_version"),
                        color = Color(0xFF808080),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                }
            }
            else -> {
                val scrollState = firstCapture as ScrollState
                val notes = secondCapture as String
                // fillMaxSize comes before verticalScroll, so the viewport takes the parent's
                // size. clipToBounds keeps content scrolled past that viewport from drawing
                // outside it.
                Box(Modifier.fillMaxSize().clipToBounds().verticalScroll(scrollState).testTag("app_update_scroll")) {
                    UpdateNotes(notes, true)
                }
            }
        }
    }
}
