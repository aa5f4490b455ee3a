/*
 * Supplies a fixed attribute map, or in one case a StatsAccumulator, chosen by the variant given
 * at construction. Most variants return constant empty or small maps. Variant 3 reads telemetry
 * fallback codes when called, variant 15 fetches the analytics context under the tracker's lock,
 * and variants 5 and 8 throw.
 */
package app.onboarding;

import android.content.Context;


import com.google.common.math.StatsAccumulator;

import java.util.Collections;
import java.util.function.Supplier;

import ai.ellalin.lumaq.diagnostics.CameraPreviewTelemetry;
import app.analytics.AnalyticsProperties;
import app.analytics.AnalyticsTracker;
import app.camera.CaptureState;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class EventAttributeSupplier implements Supplier {
    public final int variant;

    public EventAttributeSupplier(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object get() {
        // The variant is the only selector; any value outside 0 to 20, negatives included, falls
        // to the default commit_assets map.
        switch (this.variant) {
            case 0:
                return MapsKt.emptyMap();
            case 1:
                return MapsKt.emptyMap();
            case 2:
                return Collections.singletonMap("fallback_code", "first_frame_timeout");
            case 3:
                // Gives lut_load_failed only when that code is in the telemetry set, otherwise
                // none; the set is checked on each get, so codes added later show up.
                return Collections.singletonMap("fallback_code",
                        !CameraPreviewTelemetry.fallbackCodes.contains("lut_load_failed") ? "none" : "lut_load_failed");
            case 4:
                return Collections.singletonMap("exit_kind", "unclean_exit");
            case 5:
                // Variants 5 and 8 were library-internal suppliers (emoji2's Utf8Old cache and
                // protobuf's output-mode default) that minification merged in here; the libraries
                // keep their own, nothing in the app builds these variants, and the library members
                // they called are not public.
                throw new IllegalStateException("variant 5 is a library-internal supplier");
            case 6:
                CaptureState.captureFallbackCodes.contains("none");
                return Collections.singletonMap("fallback_code", "none");
            case 7:
                // The only variant that returns something other than a map, and a new accumulator
                // on each call.
                return new StatsAccumulator();
            case 8:
                throw new IllegalStateException("variant 8 is a library-internal supplier");
            case 9:
                return Collections.singletonMap("source", "album_return");
            case 10:
                return Collections.emptyMap();
            case 11:
                return MapsKt.emptyMap();
            case 12:
                return MapsKt.mapOf(TuplesKt.to("experiment", "filter_test"));
            case 13:
                return MapsKt.mapOf(TuplesKt.to("result", "read"));
            case 14:
                return MapsKt.mapOf(
                        TuplesKt.to("media_filter", "invalid"),
                        TuplesKt.to("album_scope", "invalid")
                );
            // Throws rather than returning an empty map when the tracker is uninitialized or has
            // no context, so callers of this variant must expect IllegalStateException.
            case 15: {
                Object tracker = AnalyticsTracker.lock;
                Context appContext;
                synchronized (tracker) {
                    // The initialized check and the context read happen under the same lock, so
                    // the context taken is the one present when the check passed.
                    if (!AnalyticsTracker.isInitialized() || AnalyticsTracker.appContext == null) {
                        throw new IllegalStateException("analytics_context_unavailable");
                    }
                    appContext = AnalyticsTracker.appContext;
                }
                // Properties are built outside the lock
                return AnalyticsProperties.buildCommonProperties(appContext);
            }
            case 16:
                return Collections.singletonMap("result", "reporter_failure");
            case 17:
                return MapsKt.mapOf(TuplesKt.to("source", "fresh_cache"));
            case 18:
                return MapsKt.mapOf(TuplesKt.to("source", "network"));
            case 19:
                return MapsKt.mapOf(TuplesKt.to("source", "none"));
            case 20:
                return MapsKt.mapOf(TuplesKt.to("result", "rolled_back"));
            // Reached by 21 and above as well as by negatives, so a mistyped variant still yields
            // a map instead of failing.
            default:
                return MapsKt.mapOf(TuplesKt.to("operation", "commit_assets"));
        }
    }
}
