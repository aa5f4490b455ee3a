/*
 * Routes three unrelated framework callbacks to the object given as target, with kind choosing
 * between two insets behaviours. The insets callback either offsets and reveals a quote editor's
 * bar by the keyboard height, or pads an album preview view and its selection bar away from system
 * bars and cutouts. The log producer callback runs under the response cache's lock. It checks each
 * sent package against its pending chunk and the pending log-group hashes, and sets the cache's
 * failed flag on any mismatch. The web message callback validates origin, JSON shape and fields in
 * a fixed order, records the first BridgeError it meets, and otherwise passes a built event to
 * InsetsPaddingListener.logEvent.
 */
package app.postcard

import ai.ellalin.lumaq.albumimport.AlbumImportPhotoPreviewActivity
import analytics.AnalyticsBridge
import analytics.sls.ByteChunk
import analytics.sls.ByteReader
import analytics.sls.DiskCache
import analytics.sls.EventSerializer
import analytics.sls.ResponseCache
import app.analytics.EventIdentifier
import app.bridge.BridgeError
import app.bridge.BridgeResults
import app.devicemodel.RelightSyncHelper
import app.image.NativeBridgeHandler
import app.palette.PostcardPaletteController
import app.platform.InsetsPaddingListener
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import com.aliyun.sls.android.producer.LogProducerCallback
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * target is cast to a different type in each callback, so an instance should be registered only
 * for the callback matching its target. kind matters only to onApplyWindowInsets, where 0 selects
 * the quote editor branch and any other value selects the album preview branch.
 */
class CallbackDispatcher(
    @JvmField val target: Any,
    @JvmField val kind: Int,
) :
    OnApplyWindowInsetsListener,
    LogProducerCallback,
    WebViewCompat.WebMessageListener {
    override fun onApplyWindowInsets(
        insetsView: View,
        windowInsets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        when (kind) {
            0 -> {
                val owner = target as QuoteEditorDialog
                owner.isKeyboardAnimating = windowInsets.isVisible(WindowInsetsCompat.Type.ime())
                val imeBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val systemBottom = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                // The navigation bar part is subtracted so the offset counts only the keyboard
                // above it, floored at zero: an IME bottom of 900 with a 48 px bar gives 852, and
                // a hidden keyboard (IME bottom 0) gives 0 instead of -48.
                val bottomOffset = (imeBottom - systemBottom).coerceAtLeast(0)
                // The offset is stored on every call, even when it is not applied below.
                owner.lastInsetBottom = bottomOffset
                if (!owner.isKeyboardVisible) {
                    owner.applyBarOffset(bottomOffset)
                }
                // Revealing happens only while the insets report the IME as visible, since
                // isKeyboardAnimating was just set from that check.
                if (!owner.isKeyboardVisible && owner.isKeyboardAnimating) {
                    owner.revealBar()
                }
                return windowInsets
            }
            else -> {
                val owner = target as AlbumImportPhotoPreviewActivity
                val systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                val cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
                // Each side takes the larger of the system bar and cutout inset; the root's bottom
                // padding stays 0 because the bottom inset is moved onto the selection bar
                // instead.
                insetsView.setPadding(
                    maxOf(systemInsets.left, cutoutInsets.left),
                    maxOf(systemInsets.top, cutoutInsets.top),
                    maxOf(systemInsets.right, cutoutInsets.right),
                    0,
                )
                owner.selectionBar.extraBottomPadding = maxOf(systemInsets.bottom, cutoutInsets.bottom).coerceAtLeast(0)
                // Example: a 48 px navigation bar and no bottom cutout give extraBottomPadding 48,
                // so the bar's bottom padding is dpToPx(20) + 48 while its top keeps dpToPx(20).
                owner.selectionBar.setPadding(
                    0,
                    owner.selectionBar.dpToPx(20),
                    0,
                    owner.selectionBar.dpToPx(20) + owner.selectionBar.extraBottomPadding,
                )
                return windowInsets
            }
        }
    }

    /**
     * Any non-zero resultCode marks the whole cache failed. key names the pending chunk, and inYet
     * and outYet must equal that chunk's data size and its recorded size.
     */
    override fun onCall(resultCode: Int, key: String?, extra: String?, inYet: Int, outYet: Int) {
        val owner = target as ResponseCache
        // The failed flag, responses, keys and hashCounts are all read and written here while
        // holding the cache's monitor.
        synchronized(owner) {
            if (resultCode != 0) {
                owner.failed = true
                return
            }
            // Commas are stripped and surrounding whitespace trimmed before lookup, so a key "
            // ab,c " finds the chunk stored under "abc".
            val normalizedKey = key?.replace(",", "")?.trim() ?: ""
            val state = owner.responses[normalizedKey] as ByteChunk?
            if (state == null || inYet != state.data.size || outYet != state.size) {
                owner.failed = true
                return
            }
            // A chunk is handled at most once: a repeated callback for a closed chunk returns
            // without touching the failed flag.
            if (state.closed) {
                return
            }
            state.closed = true
            // keys holds SHA-256 hex digests of package bytes already checked; a package whose
            // bytes were seen before is closed but not parsed again, so its log groups are not
            // decremented twice.
            if (!owner.keys.add(DiskCache.sha256Hex(state.data))) {
                return
            }
            // Verify the sent package: every log group must match a pending one, and exactly three header fields must be present.
            try {
                // Only the tag 26, 34 and 50 entries increase blocks. Any other tag, or a tag 10
                // group with no pending hash, throws and is turned into failed by the catch below.
                var blocks = 0
                val byteReader = ByteReader(state.data)
                while (byteReader.position < (byteReader.data as ByteArray).size) {
                    when (byteReader.readVarint()) {
                        10 -> {
                            val blockMap = ResponseCache.parseMap(byteReader.readBytes())
                            // Copying the group into a TreeMap sorts its keys before Gson
                            // serializes it, so the hash does not depend on key order.
                            val blockHash = DiskCache.sha256Hex(
                                EventSerializer.GSON.toJson(TreeMap(blockMap)).toByteArray(StandardCharsets.UTF_8),
                            )
                            // Pending hashes work as a multiset: a count of 2 drops to 1, a count
                            // of 1 removes the entry, and a missing hash reads as 0 and rejects
                            // the package.
                            val count = owner.hashCounts.getOrDefault(blockHash, 0) as Int
                            if (count < 1) {
                                throw IllegalArgumentException()
                            }
                            if (count == 1) {
                                owner.hashCounts.remove(blockHash)
                            } else {
                                owner.hashCounts[blockHash] = count - 1
                            }
                            // Log groups are not counted as header fields.
                            continue
                        }
                        26 -> {
                            if ("lumaq_analytics" != String(byteReader.readBytes(), StandardCharsets.UTF_8)) {
                                throw IllegalArgumentException()
                            }
                        }
                        34 -> {
                            if ("android" != String(byteReader.readBytes(), StandardCharsets.UTF_8)) {
                                throw IllegalArgumentException()
                            }
                        }
                        50 -> {
                            val tagBytes = byteReader.readBytes()
                            val tagReader = ByteReader(tagBytes)
                            // The tag 50 entry must hold exactly one nested pair: tag 10 with the
                            // text __pack_id__, then tag 18 with non-empty bytes, and nothing
                            // after it.
                            if (tagReader.readVarint() != 10 || "__pack_id__" != String(tagReader.readBytes(), StandardCharsets.UTF_8) || tagReader.readVarint() != 18 || tagReader.readBytes().isEmpty() || tagReader.position < tagBytes.size) {
                                throw IllegalArgumentException()
                            }
                        }
                        else -> throw IllegalArgumentException()
                    }
                    blocks++
                }
                // Example: two log groups plus one entry each of tags 26, 34 and 50 give blocks 3
                // and pass; a package lacking tag 50 gives 2 and sets failed. Repeated header tags
                // also count toward the 3.
                if (blocks != 3) {
                    owner.failed = true
                }
            } catch (e: RuntimeException) {
                owner.failed = true
            }
        }
    }

    /**
     * Checks run in a fixed order, and each failed check records one BridgeError and stops. So a
     * non-string message from a foreign origin is recorded as MALFORMED_PAYLOAD, because the type
     * check comes before the origin check.
     */
    override fun onPostMessage(
        webView: WebView,
        webMessageCompat: WebMessageCompat,
        uri: Uri,
        isMainFrame: Boolean,
        javaScriptReplyProxy: JavaScriptReplyProxy,
    ) {
        val bridge = target as AnalyticsBridge
        // Messages are rejected before the bridge is ready, and also when they come from a WebView
        // other than the one the bridge holds.
        if (!bridge.bridgeReady || webView != bridge.webView) {
            bridge.recordEvent(BridgeError.INVALID_ORIGIN)
            return
        }
        // Only string messages (WebMessageCompat type 0) are accepted.
        if (webMessageCompat.type != 0) {
            bridge.recordEvent(BridgeError.MALFORMED_PAYLOAD)
            return
        }
        val messageData = webMessageCompat.data
        val scheme = uri.scheme
        val host = uri.host
        val port = uri.port
        if (!isMainFrame || scheme == null || !"https".equals(scheme, ignoreCase = true) || host == null || !"app.example".equals(host, ignoreCase = true) || (port != -1 && port != 443)) {
            bridge.recordEvent(BridgeError.INVALID_ORIGIN)
            return
        }
        val jsonObject = if (messageData != null) {
            try {
                val tokener = JSONTokener(messageData)
                val value = tokener.nextValue()
                if (value is JSONObject && tokener.nextClean() == '\u0000') {
                    value
                } else {
                    null
                }
            } catch (e: JSONException) {
                null
            } catch (e: RuntimeException) {
                null
            }
        } else {
            null
        }
        if (jsonObject == null) {
            bridge.recordEvent(BridgeError.MALFORMED_PAYLOAD)
            return
        }
        // Every top-level key must be in BridgeResults.allowedFields, and the first unknown key
        // ends processing.
        val keysIt = jsonObject.keys()
        while (keysIt.hasNext()) {
            if (!BridgeResults.allowedFields.contains(keysIt.next() as String)) {
                bridge.recordEvent(BridgeError.UNKNOWN_TOP_LEVEL_FIELD)
                return
            }
        }
        if (!jsonObject.has("schema_version")) {
            bridge.recordEvent(BridgeError.UNSUPPORTED_SCHEMA_VERSION)
            return
        }
        try {
            val schemaVersion = jsonObject.get("schema_version")
            // The version is compared numerically through BigDecimal, so 1 and 1.0 pass while 2,
            // the string "1" and true fail. A number whose text BigDecimal cannot parse throws
            // NumberFormatException and is reported the same way.
            if (schemaVersion !is Number || BigDecimal(schemaVersion.toString()).compareTo(BigDecimal.ONE) != 0) {
                bridge.recordEvent(BridgeError.UNSUPPORTED_SCHEMA_VERSION)
                return
            }
        } catch (e: JSONException) {
            bridge.recordEvent(BridgeError.UNSUPPORTED_SCHEMA_VERSION)
            return
        } catch (e: NumberFormatException) {
            bridge.recordEvent(BridgeError.UNSUPPORTED_SCHEMA_VERSION)
            return
        }
        // A key mapped to JSON null counts as present here; it then fails the string check below
        // as INVALID_IDENTIFIER.
        if (!jsonObject.has("event_id") || !jsonObject.has("module_name") || !jsonObject.has("page_name")) {
            bridge.recordEvent(BridgeError.MISSING_REQUIRED_FIELD)
            return
        }
        // Non-string values, and an IllegalArgumentException thrown while building the
        // EventIdentifier, both end as INVALID_IDENTIFIER.
        val identifier = try {
            val eventId = jsonObject.get("event_id")
            val moduleName = jsonObject.get("module_name")
            val pageName = jsonObject.get("page_name")
            if (eventId !is String || moduleName !is String || pageName !is String) {
                null
            } else {
                EventIdentifier(eventId, moduleName, pageName)
            }
        } catch (e: JSONException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
        if (identifier == null) {
            bridge.recordEvent(BridgeError.INVALID_IDENTIFIER)
            return
        }
        val state = try {
            // An absent or null trigger is valid and means no trigger, and a non-empty string is
            // kept. Any other value (empty string, number, object) builds the controller with
            // false and is rejected below as INVALID_OPTIONAL_FIELD.
            val resolvedState = if (jsonObject.has("trigger") && !jsonObject.isNull("trigger")) {
                val trigger = jsonObject.get("trigger")
                if (trigger is String && !trigger.isEmpty()) {
                    PostcardPaletteController(true, trigger)
                } else {
                    PostcardPaletteController(false, null)
                }
            } else {
                PostcardPaletteController(true, null)
            }
            if (resolvedState.flag) {
                // The controller itself carries the trigger (its target) on.
                resolvedState
            } else {
                null
            }
        } catch (e: JSONException) {
            null
        }
        if (state == null) {
            bridge.recordEvent(BridgeError.INVALID_OPTIONAL_FIELD)
            return
        }
        // Missing or null properties become an empty map. An object is copied in key order with
        // its JSON null members dropped, so {"a":1,"b":null} yields {a=1}, and nested objects or
        // arrays stay as JSON values. Any other type is rejected.
        val properties: Map<String, Any>? = if (!jsonObject.has("properties") || jsonObject.isNull("properties")) {
            Collections.emptyMap()
        } else {
            try {
                val propertiesValue = jsonObject.get("properties")
                if (propertiesValue is JSONObject) {
                    val properties = LinkedHashMap<String, Any>()
                    val propertyKeys = propertiesValue.keys()
                    while (propertyKeys.hasNext()) {
                        val key = propertyKeys.next()
                        val value = propertiesValue.get(key)
                        if (value != JSONObject.NULL) {
                            properties[key] = value
                        }
                    }
                    properties
                } else {
                    null
                }
            } catch (e: JSONException) {
                null
            }
        }
        if (properties == null) {
            bridge.recordEvent(BridgeError.INVALID_OPTIONAL_FIELD)
            return
        }
        // The event's property map is a fresh copy wrapped read-only, so nothing holding the map
        // built above can change it.
        val event = RelightSyncHelper()
        event.identifier = identifier
        event.trigger = state.target as String?
        val eventProperties = LinkedHashMap<String, Any>()
        for ((propertyKey, propertyValue) in properties) {
            if (propertyKey != null && propertyValue != null) {
                eventProperties[propertyKey] = propertyValue
            }
        }
        event.properties = Collections.unmodifiableMap(eventProperties)
        // When primary holds no payload, secondary is cast to the BridgeError that gets recorded;
        // that cast throws if secondary holds anything else.
        val result = NativeBridgeHandler(event, null, 29)
        val payload = result.primary as RelightSyncHelper?
        if (payload != null) {
            try {
                InsetsPaddingListener.logEvent(payload)
            } catch (t: Throwable) {
                // Failures while logging the event are ignored.
            }
        } else {
            bridge.recordEvent(result.secondary as BridgeError)
        }
    }
}
