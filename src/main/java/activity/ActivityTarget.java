/*
 * Pairs an owner Activity with the PendingRoute created for it; RouteDispatcher stores one of
 * these per route id while that route waits.
 */
package activity;

import android.app.Activity;

public final class ActivityTarget {
    public final Object activity;
    public final PendingRoute pending;

    public ActivityTarget(Activity activity, PendingRoute pendingRoute) {
        this.activity = activity;
        this.pending = pendingRoute;
    }
}
