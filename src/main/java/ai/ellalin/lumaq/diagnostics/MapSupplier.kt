/*
 * Builds attribute maps for diagnostics and analytics, or performs one SDK call, depending on
 * kind. first and second are cast to the inputs each kind needs. Kind 0 describes a thrown error,
 * kind 1 filters an analytics event's fields, and kinds 2, 3, 4 and 8 describe routes, position
 * results, provider lifecycle and vision settings. Kinds 5 to 7 forward an event or debug key to
 * the QT or Umeng SDKs and return InitResult.SUCCESS instead of a map. Any other kind reports how
 * a recovery ended.
 */
package ai.ellalin.lumaq.diagnostics

import android.app.Application
import android.os.Looper

import app.analytics.AnalyticsEvent
import app.analytics.InitResult
import app.analytics.ProviderId
import app.analytics.ProviderTracking
import app.analytics.QtProvider
import app.analytics.ResultCode
import app.analytics.UmengProvider

import app.image.NativeBridgeHandler

import app.gesture.model.VisionConfig

import app.vision.RuntimeMode

import activity.RouteDefinitions
import activity.RouteSource

import app.selrodex.CacheKey
import app.selrodex.PositionEvents
import app.selrodex.PositionHidden
import app.selrodex.PositionResult

import com.quick.qt.analytics.QtTrackAgent
import com.quick.qt.commonsdk.QtConfigure
import com.umeng.analytics.MobclickAgent

import java.util.Locale
import java.util.function.Supplier

import kotlin.jvm.internal.Ref

class MapSupplier(
    val first: Any?,
    val second: Any?,
    val kind: Int,
) : Supplier<Any?> {
    override fun get(): Any? {
        return when (kind) {
            ZERO -> {
                val error = first as Throwable
                val thread = second as Thread?
                val attributes = LinkedHashMap<String, Any?>()
                attributes["error_class"] = error.javaClass.simpleName
                // A null thread, or any thread other than the main looper's, counts as
                // "background".
                attributes["thread_role"] = if (thread === Looper.getMainLooper().thread) "main" else "background"
                // Kept when the trace is null, when no frame comes from ai.ellalin classes, or
                // when reading the trace throws.
                var topology = "app_frame_unavailable"
                // Up to six app frames joined by '>', at most 256 characters.
                try {
                    val builder = StringBuilder()
                    val stackTrace = error.stackTrace
                    if (stackTrace != null) {
                        var frames = 0
                        for (element in stackTrace) {
                            // Only frames from ai.ellalin classes are kept, in trace order, with
                            // the innermost frame first.
                            if (!element.className.startsWith("ai.ellalin.")) {
                                continue
                            }
                            val frame = element.className + "#" + element.methodName
                            // The +1 reserves room for a '>' separator. For example, a builder at
                            // 250 characters plus a 6-character frame gives 257 > 256, so the
                            // frame is dropped and the loop stops.
                            if (builder.length + frame.length + 1 > 256) {
                                break
                            }
                            if (builder.length > 0) {
                                builder.append('>')
                            }
                            builder.append(frame)
                            // Stops after six kept frames, for example
                            // "ai.ellalin.lumaq.A#run>ai.ellalin.lumaq.B#call".
                            if (++frames >= 6) {
                                break
                            }
                        }
                        if (builder.length > 0) {
                            topology = builder.toString()
                        }
                    }
                } catch (e: Throwable) {
                }
                attributes["stack_topology"] = topology
                attributes
            }
            ONE -> {
                val event = first as AnalyticsEvent
                val params = second as Map<*, *>
                val attributes = LinkedHashMap<String, Any?>()
                attributes["event_id"] = event.event
                attributes["module_id"] = event.module
                attributes["page_id"] = event.page
                val eventId = event.event
                attributes["action_kind"] = AnalyticsSanitizer.actionKind(eventId)
                // page_leave always maps to "page_exit", whatever kind actionKind reports for it.
                val trigger =
                    if ("page_leave" == eventId) {
                        "page_exit"
                    } else {
                        when (AnalyticsSanitizer.actionKind(eventId)) {
                            "result" -> "business_result_completed"
                            "gesture" -> "drag_end"
                            "page" -> "page_enter"
                            "control" -> "tap_completed"
                            else -> "semantic_event"
                        }
                    }
                attributes["trigger"] = trigger
                val rawResult = params["result"]
                // result is kept only when it is a String in ALLOWED_RESULTS. Other values,
                // including non-strings, are left out.
                val result =
                    if (rawResult is String && AnalyticsSanitizer.ALLOWED_RESULTS.contains(rawResult)) rawResult else null
                if (result != null) {
                    attributes["result"] = result
                }
                val rawErrorCode = params["error_code"]
                val errorCode =
                    if (rawErrorCode is String && AnalyticsSanitizer.ERROR_CODE_PATTERN.matcher(rawErrorCode).matches()) {
                        rawErrorCode
                    } else {
                        null
                    }
                // Error codes that fail ERROR_CODE_PATTERN are left out, and so is the code
                // "none".
                if (errorCode != null && "none" != errorCode) {
                    attributes["error_type"] = errorCode
                }
                // The filter name is added only when the sanitizer returns non-null. It uses a
                // limit argument of 128 and a false flag, while the error message uses 256 and
                // true.
                val filterName = AnalyticsSanitizer.sanitize(128, params["filter_name"], false)
                if (filterName != null) {
                    attributes["filter_name"] = filterName
                }
                val errorMessage = AnalyticsSanitizer.sanitize(256, params["error_msg"], true)
                if (errorMessage != null) {
                    attributes["error_msg"] = errorMessage
                }
                attributes
            }
            TWO -> RouteDefinitions.buildAttributes(first as RouteSource, second as String, "pending")
            THREE -> {
                val key = first as CacheKey
                val result = second as PositionResult
                PositionEvents.buildFields(
                    key,
                    "network",
                    "not_cacheable",
                    result.available,
                    PositionHidden.INSTANCE,
                    result.info,
                )
            }
            FOUR -> {
                val provider = first as ProviderId
                // A null code means "applied". Otherwise the enum name is lowercased with
                // Locale.ROOT, so the value does not change with the device locale.
                val code = second as ResultCode?
                ProviderTracking.buildLifecycleEvent(
                    provider,
                    if (code == null) "applied" else code.name.lowercase(Locale.ROOT),
                    1,
                )
            }
            FIVE -> {
                val provider = first as QtProvider
                val payload = second as NativeBridgeHandler
                @Suppress("UNCHECKED_CAST")
                QtTrackAgent.onEventObject(
                    provider.hostContext.b_4 as Application,
                    payload.eventName as String,
                    LinkedHashMap(payload.params as Map<String, Any?>),
                )
                InitResult.SUCCESS
            }
            SIX -> {
                // This cast only checks the provider's type; its value is not used.
                first as QtProvider
                QtConfigure.setDebugKey(second as String)
                InitResult.SUCCESS
            }
            SEVEN -> {
                val provider = first as UmengProvider
                val payload = second as NativeBridgeHandler
                @Suppress("UNCHECKED_CAST")
                MobclickAgent.onEventObject(
                    provider.bridge.application,
                    payload.eventName as String,
                    LinkedHashMap(payload.params as Map<String, Any?>),
                )
                InitResult.SUCCESS
            }
            EIGHT -> {
                val config = first as VisionConfig
                val mode = second as RuntimeMode
                // delegate is always "gpu". runtime_mode depends only on whether the mode includes
                // hands.
                mapOf(
                    "max_hands" to config.maxHands,
                    "max_faces" to config.maxFaces,
                    "detects_faces" to config.detectsFaces,
                    "runtime_mode" to if (mode.includesHands) "hand_face" else "face_only",
                    "delegate" to "gpu",
                )
            }
            else -> {
                val recovered = first as Ref.BooleanRef
                val rolledBack = second as Ref.BooleanRef
                // recovered takes priority over rolledBack: both true gives "recovered", and both
                // false gives "reused".
                mapOf(
                    "result" to if (recovered.element) "recovered" else if (rolledBack.element) "rolled_back" else "reused",
                )
            }
        }
    }

    private companion object {
        const val ZERO: Int = 0
        const val ONE: Int = 1
        const val TWO: Int = 2
        const val THREE: Int = 3
        const val FOUR: Int = 4
        const val FIVE: Int = 5
        const val SIX: Int = 6
        const val SEVEN: Int = 7
        const val EIGHT: Int = 8
    }
}
