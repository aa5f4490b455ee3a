package telemetry

import java.time.Instant
import java.util.function.Supplier

/** The kind of occurrence an event reports, by name. */
data class EventType(val name: String)

/** A declared event and how often it is kept. */
data class EventDefinition(val name: String, val sampling: EventSampling)

/** Keeps at most [limit] events in each window of [windowMillis], counted from the window's first event. */
class EventSampling(val limit: Int, val windowMillis: Long) {
    private var windowStart: Instant? = null
    private var count = 0

    @Synchronized
    fun sample(instant: Instant): SampleDecision {
        val start = windowStart
        if (start == null || instant.toEpochMilli() - start.toEpochMilli() >= windowMillis) {
            windowStart = instant
            count = 0
        }
        return if (count < limit) {
            count++
            SampleDecision.KEPT
        } else {
            SampleDecision.DROPPED
        }
    }
}

/** KEPT and DROPPED come from sampling; SKIPPED means the event has no sampling limit. */
enum class SampleDecision { KEPT, DROPPED, SKIPPED }

typealias SampleDecisions = SampleDecision

/** One recorded event; its attributes are what a trace span records. */
class TelemetryEvent(
    val type: EventType,
    val source: String,
    val detail: String,
    val sampling: EventSampling,
    val decision: SampleDecision,
) : Supplier<Map<String, Any?>> {
    override fun get(): Map<String, Any?> = mapOf(
        "type" to type.name,
        "source" to source,
        "detail" to detail,
        "sample_limit" to sampling.limit,
        "sample_decision" to decision.name.lowercase(),
    )
}
