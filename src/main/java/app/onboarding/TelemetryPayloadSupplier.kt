/*
 * Turns one untyped payload into a telemetry value chosen by an integer code. Most codes cast the
 * payload to one type and return an attribute map; code 9 returns a Stream, and codes 13 to 15 run
 * an initialization side effect and return InitResult.SUCCESS. The caller must pair each kind with
 * its payload type, since a mismatch only fails, with ClassCastException, when get() runs. Nothing
 * is computed at construction, so a second get() call repeats any side effect.
 */
package app.onboarding

import ai.ellalin.lumaq.diagnostics.DimensionHolder
import ai.ellalin.lumaq.diagnostics.SnapshotFile
import ai.ellalin.network.camera.CameraApiClient
import ai.ellalin.network.camera.CameraApiRequest
import ai.ellalin.network.camera.CameraAppVersionOffer
import activity.ParsedRoute
import activity.PendingRoute
import activity.RouteDefinitions
import animal.collage.snapshot.CreativeEffectId
import app.album2.AlbumAssetRequest
import app.analytics.InitResult
import app.analytics.UmengProvider
import app.camera2.CameraCreativeEffectV3
import app.camera6.CameraCatalog
import app.image.DerivedImageRequest
import app.tasks.CreativeSpecs
import app.update.OfferState
import com.quick.qt.commonsdk.QtConfigure
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.umcrash.UMCrash
import diagnostics.CaptureStats
import java.util.Locale
import java.util.function.Supplier
import kotlin.streams.asStream
import android.os.Bundle

/** Builds telemetry attributes or runs an SDK init step, selected by [kind]. */
class TelemetryPayloadSupplier(
    private val payload: Any?,
    private val kind: Int,
) : Supplier<Any?> {
    /**
     * Every branch works on the stored payload afresh; results are not cached between calls.
     */
    override fun get(): Any? =
        when (kind) {
            // Lowercasing with Locale.ROOT keeps the reason independent of the device locale, so
            // it matches the schema's registered values.
            0 ->
                mapOf(
                    "source_type" to "bundled",
                    "failure_reason" to (payload as ManifestError).name.lowercase(Locale.ROOT),
                )
            // linkedMapOf keeps insertion order, so the counters appear in the order listed here.
            1 -> {
                val stats = payload as CaptureStats
                linkedMapOf<String, Any?>(
                    "events_enqueued" to stats.eventsEnqueued,
                    "queue_dropped" to stats.queueDropped,
                    "storage_write_failed" to stats.storageWriteFailed,
                    "attribute_supplier_failed" to stats.attributeSupplierFailed,
                    "attribute_rejected" to stats.attributeRejected,
                    "duplicate_terminal" to stats.duplicateTerminal,
                    "snapshot_failed" to stats.snapshotFailed,
                    "snapshot_line_rejected" to stats.snapshotLineRejected,
                    "pending_queue_depth" to stats.pendingQueueDepth,
                )
            }
            2 -> {
                val snapshot = payload as SnapshotFile
                linkedMapOf<String, Any?>(
                    "snapshot_events" to snapshot.eventCount,
                    "snapshot_bytes" to snapshot.sizeBytes,
                )
            }
            // The holder's width and height are reused as the operation and diagnostic event
            // counts.
            3 -> {
                val counts = payload as DimensionHolder
                linkedMapOf<String, Any?>(
                    "operation_events" to counts.width,
                    "diagnostic_events" to counts.height,
                )
            }
            4 -> CameraApiClient.initialAttributes(payload as CameraApiRequest)
            // Returns the map unchanged; only the LinkedHashMap type is checked, not its key or
            // value types.
            5 -> payload as LinkedHashMap<*, *>
            6 ->
                mapOf(
                    "effect" to
                        when ((payload as CameraCreativeEffectV3).ordinal) {
                            0 -> "none"
                            1 -> "postcard"
                            2 -> "retro_sparkle"
                            3 -> "star_collage"
                            else -> throw NoWhenBranchMatchedException()
                        },
                )
            // Passes the route's source with the fixed strings "received" and "pending" to
            // RouteDefinitions.
            7 ->
                RouteDefinitions.buildAttributes(
                    (payload as ParsedRoute).source,
                    "received",
                    "pending",
                )
            // Same as kind 7, but with "owner_destroyed" and "cancelled".
            8 ->
                RouteDefinitions.buildAttributes(
                    (payload as PendingRoute).source,
                    "owner_destroyed",
                    "cancelled",
                )
            // Wraps the sequence without iterating it; elements are produced only when the stream
            // is consumed.
            9 -> (payload as Sequence<*>).asStream()
            // result is always "shown" for this kind.
            10 ->
                mapOf(
                    "action" to (payload as OfferState).offer.action,
                    "result" to "shown",
                )
            // A null payload is allowed and yields action "none".
            11 -> mapOf("action" to ((payload as CameraAppVersionOffer?)?.action ?: "none"))
            12 ->
                mapOf(
                    "media_filter" to
                        when ((payload as AlbumAssetRequest).mediaFilter) {
                            app.album2.MediaFilter.SUPPORTED_IMAGES -> "supported_images"
                            app.album2.MediaFilter.JPEG_ONLY -> "jpeg_only"
                            app.album2.MediaFilter.DNG_ONLY -> "dng_only"
                        },
                    "album_scope" to if (payload.albumId == "all_photos") "all_photos" else "single_album",
                )
            // If the Runnable throws, the exception propagates and SUCCESS is not returned.
            13 ->
                InitResult.SUCCESS.also {
                    (payload as Runnable).run()
                }
            14 ->
                InitResult.SUCCESS.also {
                    QtConfigure.resetStorePath()
                }
            15 -> {
                val provider = payload as UmengProvider
                val bridge = provider.bridge
                val config = provider.config
                val application = bridge.application
                // The policy grant result is submitted before any other Umeng call in this branch.
                UMConfigure.submitPolicyGrantResult(application, true)
                val bundle = Bundle()
                // Of the crash options, only Java, native and ANR logging are turned on; every
                // other flag is false.
                bundle.putBoolean("enableJavaLog", true)
                bundle.putBoolean("enableNativeLog", true)
                bundle.putBoolean("enableANRLog", true)
                bundle.putBoolean("enableUnexpLog", false)
                bundle.putBoolean("enablePaLog", false)
                bundle.putBoolean("enableLaunchLog", false)
                bundle.putBoolean("enableMemLog", false)
                bundle.putBoolean("enableNetLog", false)
                bundle.putBoolean("enableH5PageLog", false)
                bundle.putBoolean("enablePageLog", false)
                bundle.putBoolean("enableCodeLog", false)
                bundle.putBoolean("enablePowerLog", false)
                bundle.putBoolean("enableFlutterLog", false)
                bundle.putBoolean("enableMemLeakLog", false)
                UMCrash.initConfig(bundle)
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
                // The config's baseUrl is passed to Umeng as the channel value.
                val channel = config.baseUrl
                UMConfigure.preInit(application, "YOUR_UMENG_APP_KEY", channel)
                // preInit runs before init, and init receives device-type argument 1 and an empty
                // string as its last argument.
                UMConfigure.init(application, "YOUR_UMENG_APP_KEY", channel, 1, "")
                InitResult.SUCCESS
            }
            16 -> {
                // Null means no cached entry, giving "bundle"; otherwise the second component must
                // be a Boolean, or the cast throws ClassCastException.
                val entry = payload as Pair<*, *>?
                mapOf(
                    "source" to
                        when {
                            entry == null -> "bundle"
                            entry.second as Boolean -> "fresh_cache"
                            else -> "stale_cache"
                        },
                )
            }
            17 ->
                (payload as DerivedImageRequest).let { spec ->
                    val creativeSnapshot = spec.creativeSnapshot
                    // Operation and base role are lowercased enum names, for example an operation
                    // constant RENDER becomes "render".
                    mapOf(
                        "operation" to spec.operation.name.lowercase(Locale.ROOT),
                        "effect" to
                            ((creativeSnapshot?.creativeType ?: CreativeEffectId.NONE).rawValue
                                .takeIf { it in CreativeSpecs.EFFECT_NAMES } ?: "none"),
                        "base_role" to spec.baseRole.name.lowercase(Locale.ROOT),
                        "strategy_version" to (creativeSnapshot?.snapshot?.index ?: 0),
                        "has_timestamp" to (spec.timestampSnapshot != null),
                    )
                }
            // Uses the same EFFECT_NAMES filter as kind 17, so unlisted effects report "none".
            18 ->
                mapOf(
                    "effect" to
                        ((payload as CreativeEffectId).rawValue.takeIf { it in CreativeSpecs.EFFECT_NAMES }
                            ?: "none"),
                )
            else -> linkedMapOf<String, Any?>("source" to (payload as CameraCatalog).name.lowercase(Locale.ROOT))
        }
}
