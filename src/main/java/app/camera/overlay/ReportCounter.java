/*
 * Shares one map between two uses. Keys of the form platformId:reason hold capped occurrence
 * counts that drive sampled analytics spans, while other keys hold ActivityTarget entries that
 * pair an activity with a pending view. Every method is synchronized on the instance, so counting,
 * ownership checks and removals never interleave.
 */
package app.camera.overlay;

import android.app.Activity;

import activity.ActivityTarget;
import app.analytics.RelightMaterialQnnRunner;
import app.camera.Strings;
import app.push.TrackingPayload;
import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;
import diagnostics.TraceSpan;
import diagnostics.Tracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class ReportCounter {

    public static volatile ReportCounter fallbackInstance;

    public static ReportCounter instance;

    public final HashMap counters;

    public ReportCounter(final int flutterViewId) {
        this.counters = new HashMap<>();
    }

    public synchronized boolean isOwner(final Object view, final String flutterTexture) {
        // Ownership means an entry under this key whose pending object is the same instance as
        // view; a missing key gives false.
        ActivityTarget reference = (ActivityTarget) counters.get(flutterTexture);
        return reference != null && reference.pending == view;
    }

    public synchronized void recordCount(final int reason, final String platformId) {
        // Runtime and linkage errors are swallowed so counting never throws; a failure after the
        // put still keeps the new count.
        try {
            String key = platformId + ":" + kotlin.collections.unsigned.a_2.D(reason);
            // Counts stop at 10000: a stored 9999 becomes 10000 and stays there, and since 10000
            // is not a power of two, reporting stops.
            int displayed = Math.min(10000, (Integer) counters.getOrDefault(key, 0) + 1);
            counters.put(key, displayed);
            // Only report on the first occurrence and at power-of-two counts
            if (displayed != 1 && (displayed - 1 & displayed) != 0) return;
            // Counts 1, 2, 4, 8 and 16 reach this point, while 3, 5 or 12 return above.
            RelightMaterialQnnRunner event = new RelightMaterialQnnRunner("platform.analytics.sls", platformId);
            event.putAttribute("count", TraceAttributes.clamp(1L, 10000L));
            // Error codes are lowercased with Locale.ROOT so their text never depends on the
            // device locale.
            for (int code : Strings.copyOfSequence(10)) {
                event.addErrorCode(kotlin.collections.unsigned.a_2.C(code).toLowerCase(Locale.ROOT));
            }
            TraceSpan span = Tracer.start(new AbTestEvent(event), new TrackingPayload(displayed, 2));
            // Reason 0 ends the span normally, 10 ends it as an error, and any other reason ends
            // it with that reason's lowercased text.
            if (reason == 0) {
                span.end();
            } else if (reason == 10) {
                span.endWithError();
            } else {
                span.endWithReason(kotlin.collections.unsigned.a_2.C(reason).toLowerCase(Locale.ROOT));
            }
        } catch (RuntimeException | LinkageError e) {
        }
    }

    public synchronized void release(final Object view, final String flutterTexture) {
        // Only the owning view removes its entry; a different view or a missing key leaves the map
        // as it was.
        if (!isOwner(view, flutterTexture)) return;
        counters.remove(flutterTexture);
    }

    /**
     * Removes each entry whose ActivityTarget has this exact activity and returns their pending
     * views, using the iterator so removal during the walk is allowed.
     */
    public synchronized ArrayList takeByActivity(final Activity activity) {
        ArrayList views = new ArrayList();
        Iterator iterator = counters.entrySet().iterator();
        while (iterator.hasNext()) {
            Object value = ((Map.Entry) iterator.next()).getValue();
            if (!(value instanceof ActivityTarget)) continue;
            ActivityTarget ref = (ActivityTarget) value;
            if (ref.activity == activity) {
                views.add(ref.pending);
                iterator.remove();
            }
        }
        return views;
    }
}
