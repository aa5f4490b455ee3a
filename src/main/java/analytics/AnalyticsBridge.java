/*
 * Collects the objects the WebView analytics bridge uses, all built once in the constructor. It
 * also tallies rejected bridge calls per BridgeError in the map held by eventCounter, up to a
 * fixed total.
 */
package analytics;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;

import ai.ellalin.lumaq.diagnostics.UploadResult;

import app.bridge.BridgeError;
import app.bridge.BridgeResults;
import app.multiframe.MertensBackend;
import app.platform.InsetsPaddingListener;

import java.util.EnumMap;

/**
 * Bridge the WebView H5 JavaScript analytics.
 */
public final class AnalyticsBridge {

    public final InsetsPaddingListener host;
    public final BridgeResults counters;
    public final MertensBackend stats;
    public final UploadResult eventCounter;
    public final OriginWhitelist sessionState;
    public final BridgeSchemas eventLimits;

    public WebView webView;
    public boolean scriptInstalled;
    public ScriptHandler scriptHandler;
    public boolean bridgeReady;

    public AnalyticsBridge(InsetsPaddingListener host) {
        // The event counter and eventLimits share one schema instance.
        BridgeSchemas schemas = new BridgeSchemas();
        UploadResult counter = new UploadResult(schemas);
        BridgeResults results = new BridgeResults();
        MertensBackend backend = new MertensBackend();
        OriginWhitelist whitelist = new OriginWhitelist();
        this.host = host;
        this.counters = results;
        this.stats = backend;
        this.eventCounter = counter;
        this.sessionState = whitelist;
        this.eventLimits = schemas;
    }

    /** Counts a rejection reason, up to 10000 in total; errors are ignored. */
    public final void recordEvent(BridgeError error) {
        // A null reason is dropped without touching the tally.
        if (error == null) {
            return;
        }
        // Any throwable is swallowed, including a failed cast of eventCounter.result, so counting
        // never reaches the caller.
        try {
            // Counting stops once eventCounter.done is set or 10000 reasons have been recorded
            // across all reasons. This matches the 0 to 10000 range that BridgeSchemas gives
            // rejected_total and each per-reason attribute.
            if (!eventCounter.done && eventCounter.rejectedCount < 10000) {
                EnumMap<BridgeError, Integer> counts = (EnumMap<BridgeError, Integer>) eventCounter.result;
                // An unseen reason starts from 0, so its first rejection stores 1; the running
                // total is bumped separately on the next line.
                counts.put(error, counts.getOrDefault(error, 0) + 1);
                eventCounter.rejectedCount++;
            }
        } catch (Throwable ignored) {
        }
    }
}
