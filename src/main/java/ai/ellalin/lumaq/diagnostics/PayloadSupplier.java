/*
 * Produces one of three event payloads on demand, chosen by kind, from three untyped slots whose
 * meaning depends on that kind.
 */
package ai.ellalin.lumaq.diagnostics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import app.analytics.ElapsedTime;
import app.analytics.ProviderSlot;
import app.image.NativeBridgeHandler;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class PayloadSupplier implements Supplier {

    public final int kind;

    public final Object p1;

    public final Object p2;

    public final Object p3;

    public PayloadSupplier(final Object p1, final int kind, final Object p2, final Object p3) {
        this.kind = kind;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    @Override
    public final Object get() {
        switch (kind) {
            // Kind 0 reads the three slots as strings and returns permission id, state and request
            // source in an insertion-ordered mutable map.
            case 0: {
                Map map = new LinkedHashMap<>();
                map.put("permission_id", (String) p1);
                map.put("permission_state", (String) p2);
                map.put("request_source", (String) p3);
                return map;
            }
            // Kind 1 reads the same slots as mode_id, environment and refresh_reason and returns
            // them in a Kotlin read-only map.
            case 1:
                return MapsKt.mapOf(TuplesKt.to("mode_id", (String) p1), TuplesKt.to("environment", (String) p2), TuplesKt.to("refresh_reason", (String) p3));
            // Any other kind casts the slots to ProviderSlot, NativeBridgeHandler and ElapsedTime
            // and returns the provider's trackAt result. A slot of the wrong type throws
            // ClassCastException here.
            default:
                return ((ProviderSlot) p1).provider.trackAt((NativeBridgeHandler) p2, (ElapsedTime) p3);
        }
    }
}
