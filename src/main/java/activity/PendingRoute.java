/*
 * Tracks one dispatched route from submission until it runs or is cancelled. It holds the owner
 * activity only weakly, the dispatch_route span to close, and the task future that cancelPending
 * interrupts.
 */
package activity;

import android.app.Activity;

import diagnostics.TraceSpan;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

public final class PendingRoute {

    /** 源 activity 弱引用——避免泄漏 */
    public final WeakReference<Activity> activity;

    /** dispatch_route 追踪 */
    public final TraceSpan result;

    /** 待路由原始来源 */
    public final RouteSource source;

    /** 待取消的执行任务 */
    public Future<?> future;

    public PendingRoute(Activity activity, TraceSpan result, RouteSource source) {
        this.activity = new WeakReference<Activity>(activity);
        this.result   = result;
        this.source   = source;
        // future stays null until RouteDispatcher stores the submitted task, which is why
        // cancelPending checks it for null before cancelling.
        this.future   = null;
    }
}
