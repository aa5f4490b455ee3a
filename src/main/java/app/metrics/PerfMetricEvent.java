/*
 * Turns a timing measurement and a map of string counts into an ordered map. The map holds
 * metric_id, a clamped whole-millisecond elapsed_ms, and an item_count taken from the photos entry
 * or else the albums entry. Keys keep insertion order, and item_count is left out when no usable
 * count exists.
 */
package app.metrics;

import java.util.Map;
import java.util.function.Supplier;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class PerfMetricEvent implements Supplier {
    public PerfMetricEvent(String metricId, double elapsedMs, Map counts) {
        this.metricId = metricId;
        this.elapsedMs = elapsedMs;
        this.counts = counts;
    }

    public final Map counts;

    public final double elapsedMs;

    public final String metricId;

    @Override
    public Object get() {
        Long itemCount;
        Pair pair = TuplesKt.to("metric_id", metricId);
        double elapsed = elapsedMs;
        // Non-finite durations are reported as 0
        Pair pair2 = TuplesKt.to("elapsed_ms", Math.abs(elapsed) <= Double.MAX_VALUE
                ? RangesKt.coerceIn(MathKt.roundToLong(elapsed), 0L, 86400000L)
                : 0L);
        Map<String, String> map = this.counts;
        Map values = MapsKt.linkedMapOf(pair, pair2);
        String photos = map.get("photos");
        // photos takes precedence when present and numeric. A missing or unparsable photos value
        // falls back to albums, and if neither parses, no count is added.
        if (photos == null || (itemCount = StringsKt.toLongOrNull(photos)) == null) {
            String albums = map.get("albums");
            itemCount = albums != null ? StringsKt.toLongOrNull(albums) : null;
        }
        if (itemCount != null) {
            long count = itemCount.longValue();
            // Counts outside 0..1000000 are dropped rather than clamped.
            if (0 <= count && count < 1000001) {
                values.put("item_count", itemCount);
            }
        }
        return values;
    }
}
