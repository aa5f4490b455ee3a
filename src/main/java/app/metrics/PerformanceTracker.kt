/*
 * Times media pipeline work and reports it. A caller takes a start time from
 * SystemClock.elapsedRealtimeNanos and converts it with elapsedMsSince. It then passes the
 * milliseconds and metadata to recordMetric, which writes a log line and then records a
 * performance_summary trace against summarySpec.
 */
package app.metrics

import android.os.SystemClock
import diagnostics.AbTestEvent
import app.util.Logger
import diagnostics.TraceAttributes
import diagnostics.TraceSpec
import diagnostics.Tracer
import java.util.Locale

object PerformanceTracker {

    val summarySpec = TraceSpec(
        AbTestEvent("media.pipeline", "performance_summary").apply {
            putAttribute(
                "metric_id",
                TraceAttributes.oneOf(
                    setOf(
                        "album_import_fetch_albums",
                        "album_import_fetch_photos",
                        "camera_mode_photo_process",
                        "raw_capture_process",
                    ),
                ),
            )
            // 24 * 60 * 60 * 1000 is 86,400,000, so elapsed times of up to one day are allowed.
            putAttribute("elapsed_ms", TraceAttributes.longRange(0, 24 * 60 * 60 * 1000))
            putAttribute("item_count", TraceAttributes.longRange(0, 1_000_000))
        },
    )

    fun elapsedMsSince(startNs: Long): Double {
        // The nanosecond difference is divided by 1,000,000.0, keeping fractions: a start
        // 2,500,000 ns ago gives 2.5. The start must come from the same clock.
        return (SystemClock.elapsedRealtimeNanos() - startNs) / 1_000_000.0
    }

    fun recordMetric(
        tag: String,
        name: String,
        elapsedMs: Double,
        metadata: Map<String, Any?>,
    ) {
        try {
            // Metadata becomes comma-separated key=value pairs, for example count=3,source=album.
            val metadataText = metadata.entries.joinToString(
                separator = ",",
                transform = { entry ->
                    "${entry.key}=${entry.value}"
                },
            )
            Logger.info(
                tag,
                "perf: name=$name, elapsedMs=${String.format(Locale.US, "", elapsedMs)}, metadata={$metadataText}",
            )
            Tracer.record(
                summarySpec,
                PerfMetricEvent(
                    name,
                    elapsedMs,
                    metadata,
                ),
            )
        } catch (e: Throwable) {
            // errors while reporting are ignored
        }
    }
}
