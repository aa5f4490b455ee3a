/*
 * Campaign handler registered by RouteRuntime. dispatch records a dispatch_route span, registers
 * the route under its id unless one is already waiting, and submits the navigation work to the
 * runtime's executor. It runs entirely under the runtime's lock, the same lock RouteTask and
 * cancelPending take.
 */
package activity;

import ai.ellalin.lumaq.diagnostics.MapSupplier;
import android.app.Activity;
import app.camera.overlay.ReportCounter;
import app.relight.ExportTask;
import diagnostics.TraceSpan;
import diagnostics.Tracer;

import java.util.concurrent.Executors;

public final class RouteDispatcher {
    public final RouteRuntime runtime;

    public RouteDispatcher(RouteRuntime routeRuntime) {
        this.runtime = routeRuntime;
    }

    public final void dispatch(RouteTarget route, RouteSource source, Activity ownerHint) {
        RouteRuntime rt = runtime;
        // Holding the runtime lock for the whole method keeps executor creation, registration and
        // the future assignment atomic with respect to cancelPending and RouteTask.
        synchronized (rt) {
            // 懒启动调度线程池，由首条路由拉起
            if (rt.executor == null) {
                // The cached pool is created on the first dispatch and reused afterwards.
                rt.executor = Executors.newCachedThreadPool();
            }
            TraceSpan result = Tracer.begin(
                    RouteDefinitions.dispatchRouteKey,
                    new MapSupplier(source, "ready", 2));
            PendingRoute pending = new PendingRoute(ownerHint, result, source);
            ReportCounter pendingRoutes = rt.pendingRoutes;
            String id = route.id;
            // 同一路由 id 已有 pending 时本次分发记为取消
            boolean registered = false;
            // At most one pending route exists per id; the check and the insert happen under the
            // registry's own lock.
            synchronized (pendingRoutes) {
                if (!pendingRoutes.counters.containsKey(id)) {
                    pendingRoutes.counters.put(id, new ActivityTarget(ownerHint, pending));
                    registered = true;
                }
            }
            if (!registered) {
                // A duplicate closes its new span as cancelled, using variant 3 for ready and
                // cancelled, and submits nothing; the earlier pending route keeps the id.
                result.cancel(new RouteStateSupplier(source, 3));
                return;
            }
            // The future is stored while the runtime lock is still held, so cancelPending cannot
            // see this pending route before it has a future.
            pending.future = rt.executor.submit(new ExportTask(rt, route, source, pending, result, 1));
        }
    }
}
