/*
 * Supplies trace attributes for routes that have not navigated yet, picking lifecycle_state and
 * dispatch_result by variant.
 */
package activity;

import java.util.function.Supplier;

public final class RouteStateSupplier implements Supplier {
    public final int variant;
    public final RouteSource source;

    public RouteStateSupplier(RouteSource routeSource, int i) {
        this.variant = i;
        this.source = routeSource;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        // 0 gives received and pending; 1 gives ready and pending and is used for open_route in
        // RouteTask; 2 gives pending and pending; any other value, such as the 3 used by
        // RouteDispatcher for duplicates, gives ready and cancelled.
        switch (this.variant) {
            case 0:
                return RouteDefinitions.buildAttributes(this.source, "received", "pending");
            case 1:
                return RouteDefinitions.buildAttributes(this.source, "ready", "pending");
            case 2:
                return RouteDefinitions.buildAttributes(this.source, "pending", "pending");
            default:
                return RouteDefinitions.buildAttributes(this.source, "ready", "cancelled");
        }
    }
}
