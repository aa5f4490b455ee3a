/*
 * Loads record photos into views or into the Glide cache, and lets only the newest request per
 * consumer report back. Each load or preload records a fresh id under its consumer in
 * latestRequestIds; ImageLoadListener asks isLatest before firing a callback, and cancel or
 * cancelForRecord drop entries so late results stay silent. Views are also tagged with the cache
 * key, so a view rebound to another photo rejects stale results.
 */
package app.filter

import ai.ellalin.lumaq.R
import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.signature.ObjectKey
import app.gesture.HorizontalMirrorTransformation
import java.util.LinkedHashMap
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

class PhotoDisplayLoader(context: Context) {
    val context: Context = context.applicationContext
    private val requestManager = Glide.with(this.context)
    private val requestCounter = AtomicLong()
    /**
     * Maps each consumer id to its newest request id; every access in this class synchronizes on
     * the map itself.
     */
    private val latestRequestIds = LinkedHashMap<String, Long>()

    init {
        // Each constructed loader registers its own trim callbacks on the application context.
        this.context.registerComponentCallbacks(MemoryTrimCallbacks(this))
    }

    fun load(
        imageView: ImageView,
        request: PhotoDisplayRequest,
        callback: ((Boolean) -> Unit)? = null
    ): LoadTicket {
        // The id is registered before any early return, so even a request without a file
        // supersedes older ones for that consumer.
        val requestId = requestCounter.incrementAndGet()
        synchronized(latestRequestIds) { latestRequestIds[request.consumerId] = requestId }

        // The tag is set before loading so that isLatest can later compare it with the key of a
        // finishing request.
        imageView.setTag(R.id.polaroid_photo_loader_binding, request.cacheKey())
        val assetFile = request.assetFile
        // With no resolved file the view is blanked and the callback fires at once with false; the
        // ticket has no request manager, so cancel clears nothing in Glide.
        if (assetFile == null) {
            imageView.setImageDrawable(null)
            callback?.invoke(false)
            return LoadTicket(
                consumerId = request.consumerId,
                requestId = requestId,
                requestManager = null,
                target = null,
                imageView = imageView,
                cacheKey = request.cacheKey()
            )
        }

        // Signing with the cache key makes Glide treat a changed file, size, mirror flag or
        // content version as a new resource.
        var builder: RequestBuilder<Drawable> = requestManager
            .asDrawable()
            .load(assetFile)
            .signature(ObjectKey(request.cacheKey()))
            .dontAnimate()

        if (request.targetWidth > 0 && request.targetHeight > 0) {
            builder = builder.override(request.targetWidth, request.targetHeight)
        }
        if (request.mirrorHorizontal) {
            builder = builder.transform(HorizontalMirrorTransformation)
        }
        @Suppress("UNCHECKED_CAST")
        if (callback != null) {
            builder = builder.listener(
                ImageLoadListener(
                    owner = this,
                    request = request,
                    requestId = requestId,
                    target = imageView,
                    callback = callback,
                    targetKind = TARGET_KIND_VIEW
                )
            ) as RequestBuilder<Drawable>
        }

        val target = builder.into(imageView)
        return LoadTicket(
            consumerId = request.consumerId,
            requestId = requestId,
            requestManager = requestManager,
            target = target,
            imageView = imageView,
            cacheKey = request.cacheKey()
        )
    }

    fun cancel(ticket: LoadTicket?) {
        if (ticket == null) return
        // The entry is dropped only when this ticket is still the newest, so cancelling an older
        // ticket leaves a newer request's callback alive.
        synchronized(latestRequestIds) {
            val latestRequestId = latestRequestIds[ticket.consumerId] ?: return@synchronized
            if (latestRequestId == ticket.requestId) {
                latestRequestIds.remove(ticket.consumerId)
            }
        }
        // Null for tickets made without a file, so nothing is cleared in Glide.
        ticket.requestManager?.clear(ticket.target)
        val imageView = ticket.imageView
        // Unbinds the view only if it still carries this ticket's key; a view already rebound to a
        // different key keeps its tag.
        if (imageView != null && imageView.getTag(R.id.polaroid_photo_loader_binding) == ticket.cacheKey) {
            imageView.setTag(R.id.polaroid_photo_loader_binding, null)
        }
    }

    /**
     * Consumer ids are searched rather than parsed, so this works for any id format that separates
     * recordId with non-alphanumeric characters.
     */
    fun cancelForRecord(recordId: String) {
        synchronized(latestRequestIds) {
            // Matches recordId only as a whole token, so recordId "12" leaves consumers containing
            // "123". Glide loads keep running; only their callbacks are suppressed.
            val keysToRemove = latestRequestIds.keys.filter { containsIdToken(it, recordId) }
            keysToRemove.forEach { latestRequestIds.remove(it) }
        }
    }

    fun preload(
        request: PhotoDisplayRequest,
        callback: ((Boolean) -> Unit)? = null
    ): LoadTicket {
        val requestId = requestCounter.incrementAndGet()
        synchronized(latestRequestIds) { latestRequestIds[request.consumerId] = requestId }

        val cacheKey = request.cacheKey()
        val assetFile = request.assetFile
        if (assetFile == null) {
            callback?.invoke(false)
            return LoadTicket(
                consumerId = request.consumerId,
                requestId = requestId,
                requestManager = null,
                target = null,
                imageView = null,
                cacheKey = cacheKey
            )
        }

        var builder: RequestBuilder<Drawable> = requestManager
            .asDrawable()
            .load(assetFile)
            .signature(ObjectKey(cacheKey))
            .dontAnimate()

        if (request.targetWidth > 0 && request.targetHeight > 0) {
            builder = builder.override(request.targetWidth, request.targetHeight)
        }
        if (request.mirrorHorizontal) {
            builder = builder.transform(HorizontalMirrorTransformation)
        }
        // No view is bound, so the listener checks only the request id and uses the cache key as
        // its target.
        if (callback != null) {
            builder = builder.listener(
                ImageLoadListener(
                    owner = this,
                    request = request,
                    requestId = requestId,
                    target = cacheKey,  // 作为 cacheKey 传入，targetView 为 null
                    callback = callback,
                    targetKind = TARGET_KIND_CACHE_KEY
                )
            )
        }

        // preload fetches into Glide's caches at the requested size without a view; the returned
        // target lets cancel clear it later.
        val target = builder.preload()
        return LoadTicket(
            consumerId = request.consumerId,
            requestId = requestId,
            requestManager = requestManager,
            target = target,
            imageView = null,
            cacheKey = cacheKey
        )
    }

    /**
     * Finds id as a whole token: key "a12-b" with id "12" fails because "a" precedes it, while
     * "x:12" matches.
     */
    private fun containsIdToken(key: String, id: String): Boolean {
        var index = key.indexOf(id)
        while (index >= 0) {
            val end = index + id.length
            val startOk = index == 0 || !key[index - 1].isLetterOrDigit()
            val endOk = end == key.length || !key[end].isLetterOrDigit()
            if (startOk && endOk) return true
            index = key.indexOf(id, index + 1)
        }
        return false
    }

    internal fun isLatest(
        consumerId: String,
        requestId: Long,
        targetView: ImageView?,
        cacheKey: String
    ): Boolean {
        // A cancelled or superseded consumer has a missing or different id here, so its callback
        // is dropped.
        val isLatestRequest = synchronized(latestRequestIds) {
            latestRequestIds[consumerId] == requestId
        }
        if (!isLatestRequest) return false
        // For view loads the view must still carry this key; a null view means a preload, which is
        // decided by the id alone.
        return targetView == null || targetView.getTag(R.id.polaroid_photo_loader_binding) == cacheKey
    }

    companion object {
        @JvmField
        val instances = WeakHashMap<Context, PhotoDisplayLoader>()

        /**
         * Tells ImageLoadListener whether its target is an ImageView or a cache key string.
         */
        internal const val TARGET_KIND_VIEW = 0
        internal const val TARGET_KIND_CACHE_KEY = 1
    }
}
