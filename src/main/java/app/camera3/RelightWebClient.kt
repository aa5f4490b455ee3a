/*
 * Acts as a ProviderListener that holds provider results in per-provider EnumMaps while
 * ConsentGate reports no consent. Once consent is given it forwards them, either directly or in
 * one batch from onIdle. A second constructor instead ties the instance to a web view and a
 * PolaroidRelightActivity, so that dispose runs once. All buffer access happens under the instance
 * monitor, and forwarding to the callback happens outside it. The untyped fields are cast per
 * role, so each method works only for the role whose constructor built the instance.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidRelightActivity
import android.webkit.WebView
import androidx.compose.runtime.d_2
import app.analytics.InitResult
import app.analytics.ProviderCallback
import app.analytics.ProviderEntryConsumer
import app.analytics.ProviderId
import app.analytics.ProviderListener
import app.analytics.ResultCode
import app.consent.ConsentGate
import app.multiframe.MertensBackend
import app.relight.MapEntryConsumer
import app.util.Logger
import java.io.Serializable
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicBoolean

// Serves two roles: it either buffers provider results until consent is given and then
// forwards them, or it disposes a relight web view. The fields hold different values per role.
class RelightWebClient : ProviderListener {
    val host: Any
    val listener: Any
    val pendingState: Serializable
    val pendingFlags: Any
    val pendingErrors: Any

    /**
     * Buffers: pendingState holds completed results, pendingFlags holds failures, and
     * pendingErrors holds limited counts per provider and code.
     */
    constructor(backend: MertensBackend, listener: ProviderCallback) {
        this.host = backend
        this.listener = listener
        pendingState = EnumMap<ProviderId, InitResult>(ProviderId::class.java)
        pendingFlags = EnumMap<ProviderId, InitResult>(ProviderId::class.java)
        pendingErrors = EnumMap<ProviderId, MutableMap<ResultCode, Int>>(ProviderId::class.java)
    }

    /**
     * host is the web view and listener the disposal callback. pendingState is the once-only
     * disposed flag, pendingFlags is the timeout runnable (DispatchRunnable type 7, which calls
     * dispose with "timeout"), and pendingErrors is the activity.
     */
    constructor(
        activity: PolaroidRelightActivity,
        current: WebView,
        onDisposed: d_2,
    ) {
        pendingErrors = activity
        host = current
        listener = onDisposed
        pendingState = AtomicBoolean(false)
        pendingFlags = DispatchRunnable(this, 7)
    }

    override fun onIdle() {
        val restartServer: MutableMap<ProviderId, InitResult>
        val status: MutableMap<ProviderId, InitResult>
        val errors: MutableMap<ProviderId, MutableMap<ResultCode, Int>>
        // Without consent nothing is delivered and the buffers are kept. With consent, all three
        // are copied and cleared together under the lock, then delivered after it is released, so
        // callbacks never run while the monitor is held.
        synchronized(this) {
            if (!ConsentGate.consentGiven.get()) return
            restartServer = EnumMap<ProviderId, InitResult>(ProviderId::class.java)
            restartServer.putAll(pendingState as EnumMap<ProviderId, InitResult>)
            status = EnumMap<ProviderId, InitResult>(ProviderId::class.java)
            status.putAll(pendingFlags as EnumMap<ProviderId, InitResult>)
            errors = EnumMap<ProviderId, MutableMap<ResultCode, Int>>(ProviderId::class.java)
            errors.putAll(pendingErrors as EnumMap<ProviderId, MutableMap<ResultCode, Int>>)
            (pendingState as EnumMap<*, *>).clear()
            (pendingFlags as EnumMap<*, *>).clear()
            (pendingErrors as EnumMap<*, *>).clear()
        }
        restartServer.forEach(
            ProviderEntryConsumer(
                listener as ProviderCallback,
                0
            )
        )
        status.forEach(
            ProviderEntryConsumer(
                listener as ProviderCallback,
                1
            )
        )
        errors.forEach(MapEntryConsumer(this, 1))
    }

    override fun onComplete(provider: ProviderId, result: InitResult) {
        synchronized(this) {
            // Before consent only the latest result per provider is kept, since put replaces an
            // earlier one.
            if (!ConsentGate.consentGiven.get()) {
                (pendingState as EnumMap<ProviderId, InitResult>).put(provider, result)
                return
            }
        }
        (listener as ProviderCallback).onComplete(provider, result)
    }

    override fun onFailed(provider: ProviderId, result: InitResult) {
        synchronized(this) {
            if (!ConsentGate.consentGiven.get()) {
                (pendingFlags as EnumMap<ProviderId, InitResult>).put(provider, result)
                return
            }
        }
        (listener as ProviderCallback).onFailed(provider, result)
    }

    fun dispose(reason: String) {
        // Only the first call gets past compareAndSet; later calls, including a timeout after a
        // normal dispose, return at once.
        if (!(pendingState as AtomicBoolean).compareAndSet(false, true)) {
            return
        }
        (host as WebView).removeCallbacks(pendingFlags as DispatchRunnable)
        val activity = pendingErrors as PolaroidRelightActivity
        // The activity's reference is cleared only while it still points at this client, so a
        // newer client is not dropped.
        if (activity.relightClient === this) {
            activity.relightClient = null
        }
        if (reason == "timeout") {
            Logger.warn(
                "PolaroidRelight",
                "RelightWebClient dispose timed out; continuing native cleanup"
            )
        } else {
            Logger.info("PolaroidRelight", "RelightWebClient dispose completed: reason=$reason")
        }
        (listener as d_2).invoke()
    }

    fun recordLimited(provider: ProviderId, code: ResultCode, count: Int) {
        synchronized(this) {
            // Buffered counts are capped at 10000, so 25000 is stored as 10000. A repeat of the
            // same provider and code replaces the stored count instead of adding to it. Once
            // consent is given, the count is forwarded uncapped.
            if (!ConsentGate.consentGiven.get()) {
                (pendingErrors as EnumMap<ProviderId, MutableMap<ResultCode, Int>>)
                    .computeIfAbsent(provider) { EnumMap<ResultCode, Int>(ResultCode::class.java) }
                    .put(code, Math.min(10000, count))
                return
            }
        }
        (listener as ProviderCallback).recordLimited(provider, code, count)
    }
}
