/*
 * Performs one queued campaign navigation on an executor thread. run confirms that its
 * PendingRoute still owns the route id and releases the id, then resolves a live starting
 * activity. It opens an open_route span, calls the tracker to navigate, and closes both that span
 * and the dispatch_route span with the integer result or with navigation_unavailable. Everything
 * runs under the runtime lock, so dispatch, resume and cancel calls wait until the navigation call
 * returns.
 */
package activity;

import ai.ellalin.lumaq.routing.LumaQRouteEntryActivity;

import android.app.Activity;

import app.model.ModelEntry;
import diagnostics.TraceSpan;
import diagnostics.Tracer;

public final class RouteTask implements Runnable {
    public final RouteRuntime runtime;
    public final RouteTarget route;
    public final RouteSource source;
    public final PendingRoute pending;
    public final ModelEntry handle;
    public final TraceSpan result;

    public RouteTask(RouteRuntime routeRuntime, RouteTarget routeTarget, RouteSource routeSource, PendingRoute pendingRoute, ModelEntry entry, TraceSpan traceSpan) {
        this.runtime = routeRuntime;
        this.route = routeTarget;
        this.source = routeSource;
        this.pending = pendingRoute;
        this.handle = entry;
        this.result = traceSpan;
    }

    @Override
    public final void run() {
        RouteRuntime rt = this.runtime;
        RouteTarget route = this.route;
        RouteSource source = this.source;
        PendingRoute pending = this.pending;
        ModelEntry handle = this.handle;
        TraceSpan result = this.result;
        synchronized (rt) {
            // If this pending route no longer holds the id, the task ends silently and leaves its
            // span to whoever displaced it.
            if (!rt.pendingRoutes.isOwner(pending, route.id)) {
                return;
            }
            // The id is released before the activity checks, so a failed navigation still frees it
            // for the next dispatch.
            rt.pendingRoutes.release(pending, route.id);
            Activity activity = (Activity) pending.activity.get();
            // A collected, finishing or destroyed owner fails the dispatch_route span instead of
            // navigating.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                result.fail("navigation_unavailable");
                return;
            }
            ActivityTracker tracker = rt.lifecycleCallbacks;
            int taskId = activity.getTaskId();
            Activity current;
            // The current activity counts only if it belongs to the owner's task; the tracker lock
            // is taken inside the runtime lock.
            synchronized (tracker) {
                current = tracker.getCurrentActivity();
                if (current == null || current.getTaskId() != taskId) {
                    current = null;
                }
            }
            // 同一任务栈中的当前 Activity（入口 Activity 除外）优先作为导航起点
            if (current != null && !(current instanceof LumaQRouteEntryActivity)) {
                // Otherwise navigation starts from the original owner; the route entry activity is
                // never used as the starting point.
                activity = current;
            }

            TraceSpan traceSpan2 = Tracer.begin(
                    RouteDefinitions.openRouteKey,
                    new RouteStateSupplier(source, 1));
            try {
                // The integer result feeds both spans through DispatchResultSupplier: mode 0 for
                // open_route, mode 1 for dispatch_route.
                final int dispatchResult = tracker.dispatchToCampaign(activity, handle, source);
                traceSpan2.complete(new DispatchResultSupplier(source, dispatchResult, 0));
                result.complete(new DispatchResultSupplier(source, dispatchResult, 1));
            } catch (RuntimeException e) {
                traceSpan2.fail("navigation_unavailable");
                result.fail("navigation_unavailable");
            }
        }
    }
}
