/*
 * Supplies the trace attributes recorded when a campaign navigation finishes: the source,
 * lifecycle state ready, and the dispatch_result string that a_2.a gives for the integer returned
 * by the navigation call. RouteTask creates one with mode 0 to complete the open_route span and
 * one with mode 1 to complete the dispatch_route span.
 */
package activity;

import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2;

import diagnostics.AbTestEvent;

import java.util.function.Supplier;

public final class DispatchResultSupplier implements Supplier {
    public final int mode;
    public final RouteSource source;
    public final int resultCode;

    public DispatchResultSupplier(RouteSource routeSource, int resultCode, int i) {
        this.mode = i;
        this.source = routeSource;
        this.resultCode = resultCode;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        int mode = this.mode;
        int resultCode = this.resultCode;
        RouteSource source = this.source;
        // Both mode branches build the same attribute map.
        switch (mode) {
            case 0:
                AbTestEvent abTestEvent = RouteDefinitions.convertDeepLinkRoute;
                return RouteDefinitions.buildAttributes(source, "ready", a_2.a(resultCode));
            default:
                AbTestEvent abTestEvent2 = RouteDefinitions.convertDeepLinkRoute;
                return RouteDefinitions.buildAttributes(source, "ready", a_2.a(resultCode));
        }
    }
}
