package app.analytics

import ai.ellalin.lumaq.diagnostics.MapSupplier
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import diagnostics.Tracer
import java.util.Locale

/** Traces the analytics providers' results: preparation, initialization, verification, failure counts. */
object ProviderTracking : ProviderCallback {
    @JvmField
    val LIFECYCLE_EVENT: AbTestEvent = AbTestEvent("platform.analytics", "provider_lifecycle")
        .putAttribute("provider", TraceAttributes.oneOf(setOf("umeng", "qt", "sls")))
        .putAttribute("outcome", TraceAttributes.maxLength(64))
        .putAttribute("count", TraceAttributes.longRange(1L, 10000L))

    @JvmStatic
    fun buildLifecycleEvent(provider: ProviderId, outcome: String, count: Int): Map<String, Any> =
        mapOf("provider" to provider.name.lowercase(Locale.ROOT), "outcome" to outcome, "count" to count)

    override fun onComplete(provider: ProviderId, result: InitResult) {
        Tracer.emit(LIFECYCLE_EVENT, MapSupplier(provider, result.error, 4))
    }

    override fun onFailed(provider: ProviderId, result: InitResult) {
        Tracer.emit(LIFECYCLE_EVENT, MapSupplier(provider, result.error, 4))
    }

    override fun recordLimited(provider: ProviderId, code: ResultCode, count: Int) {
        Tracer.emit(LIFECYCLE_EVENT) { buildLifecycleEvent(provider, code.name.lowercase(Locale.ROOT), count) }
    }
}
