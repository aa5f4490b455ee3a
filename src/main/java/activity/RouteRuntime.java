/*
 * Coordinates campaign navigation for the whole process. The constructor loads the route table,
 * registers a RouteDispatcher as the campaign handler and hooks activity lifecycle callbacks.
 * resumePending replays a single buffered launch when readiness and consent allow, dispatchRoute
 * resolves a target through RouteConfig to its dispatcher, and cancelPending drops the buffer and
 * any pending routes owned by a departing activity. All three take this instance's lock and nest
 * the launch-buffer lock inside it, in that order.
 */
package activity;

import ai.ellalin.lumaq.LumaQApp;
import ai.ellalin.lumaq.routing.LumaQRouteEntryActivity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.camera.overlay.ReportCounter;
import app.consent.ConsentGate;
import app.image.NativeBridgeHandler;
import app.onboarding.TelemetryPayloadSupplier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 路由运行时单例——负责路由配置、Activity 生命周期跟踪、
 * 冷启动缓冲、导航异步分发及每目标 pending 生命周期管理。
 *
 * <p>instanceLock 守护单例引用；this 锁守护状态变更。</p>
 */
public final class RouteRuntime {

    /** 单例引用，由 instanceLock 守护。 */
    public static RouteRuntime instance;

    /** 守护单例引用。 */
    public static final Object instanceLock = new Object();

    /** 导航异步分发使用的线程池（懒启动）。 */
    public ExecutorService executor;

    /** 为 {@code true} 时 Activity 恢复才会分发缓冲的入口。 */
    public boolean ready;

    /** 生命周期事件接收者。 */
    public final ActivityTracker lifecycleCallbacks = new ActivityTracker();

    /** 主线程 Handler。 */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 按路由 id 追踪 pending 路由。 */
    public final ReportCounter pendingRoutes = new ReportCounter(2);

    /** 单槽 launch 缓冲——保留一条待分发的入口及其 owner。 */
    public final NativeBridgeHandler pendingLaunch = new NativeBridgeHandler(5, false);

    /** 路由配置（构造时加载）。 */
    public final RouteConfig routeConfig;

    /** 配置中是否存在指向 campaign handler 的路由。 */
    public final boolean hasCampaignHandler;

    // -------------------------------------------------------------------
    //  构造 & 单例
    // -------------------------------------------------------------------

    /**
     * 构造路由运行时。
     *
     * @param app LumaQApp 实例
     */
    public RouteRuntime(LumaQApp app) {
        app.getApplicationContext();
        RouteConfig config;
        boolean campaign;
        try {
            // Loading throws invalid_route_configuration for any read or parse problem, sending
            // construction to the fallback below.
            config = RouteConfig.load(app);
            List routes = config.routes;
            Map handlers = config.handlers;
            RouteDispatcher dispatcher = new RouteDispatcher(this);
            if (!RouteConfig.handlerIdPattern.matcher("campaign").matches()) {
                throw RouteConfig.invalidConfiguration();
            }
            // The freshly parsed handlers map is empty, so this put returns null and campaign
            // becomes the only registered handler.
            if (handlers.put("campaign", dispatcher) != null) {
                throw new IllegalStateException("ambiguous_route_configuration");
            }
            // Because campaign is the only registered handler, any configured route naming another
            // handler id throws here and discards the whole configuration.
            for (HandlerRoute handlerRoute : (List<HandlerRoute>) routes) {
                if (!handlers.containsKey(handlerRoute.handlerId)) {
                    throw new IllegalStateException("missing_route_handler");
                }
            }
            HashSet handlerIds = new HashSet();
            for (HandlerRoute handlerRoute : (List<HandlerRoute>) routes) {
                handlerIds.add(handlerRoute.handlerId);
            }
            // True when at least one configured route uses the campaign handler.
            campaign = Collections.unmodifiableSet(handlerIds).contains("campaign");
        } catch (RuntimeException e) {
            List empty = Collections.EMPTY_LIST;
            config = new RouteConfig(empty, empty);
            campaign = false;
        }
        this.routeConfig = config;
        this.hasCampaignHandler = campaign;

        // Lifecycle callbacks are registered last, after routeConfig and hasCampaignHandler are
        // assigned.
        app.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    /**
     * 返回当前单例；未安装时抛出 {@link IllegalStateException}。
     *
     * @return 运行时实例
     */
    public static RouteRuntime instance() {
        // Reads the static reference under instanceLock.
        synchronized (instanceLock) {
            RouteRuntime rb = instance;
            if (rb == null) {
                throw new IllegalStateException("route_runtime_not_installed");
            }
            return rb;
        }
    }

    // -------------------------------------------------------------------
    //  分发 & pending 管理
    // -------------------------------------------------------------------

    /**
     * Activity 恢复时取出并分发缓冲的入口。
     *
     * @param activity 恢复的 Activity
     */
    public final synchronized void resumePending(Activity activity) {
        // Nothing is replayed before ready is set, while the resumed activity is the route entry
        // activity, or before consent is given; the buffer is kept for a later resume.
        if (!ready || (activity instanceof LumaQRouteEntryActivity)
                || !ConsentGate.consentGiven.get()) {
            return;
        }
        ParsedRoute parsedLaunch;
        NativeBridgeHandler bufferLaunch = pendingLaunch;
        // The buffer is read and cleared under its own lock, so a buffered launch is dispatched at
        // most once. The resumed activity becomes its owner hint.
        synchronized (bufferLaunch) {
            parsedLaunch = (ParsedRoute) bufferLaunch.primary;
            bufferLaunch.primary = null;
            bufferLaunch.secondary = null;
        }
        if (parsedLaunch != null) {
            dispatchRoute(parsedLaunch.route, parsedLaunch.source, activity);
        }
    }

    /**
     * 按路由配置查找 handler 并分发；找不到时忽略。
     */
    public final synchronized void dispatchRoute(RouteTarget route, RouteSource source, Activity ownerHint) {
        // findRoute returns the handler id as primary and a rewritten target as secondary; a null
        // result means no unique registered route, and the call does nothing.
        NativeBridgeHandler handlerRoute = routeConfig.findRoute(route);
        if (handlerRoute == null) {
            return;
        }
        // The cast holds because the constructor registers only a RouteDispatcher.
        RouteDispatcher dispatcher = (RouteDispatcher) routeConfig.handlers.get((String) handlerRoute.primary);
        if (dispatcher == null) {
            return;
        }
        dispatcher.dispatch((RouteTarget) handlerRoute.secondary, source, ownerHint);
    }

    /**
     * 取消属于该 Activity 的缓冲入口与 pending 路由。
     *
     * @param activity 所属 Activity
     */
    public final synchronized void cancelPending(Activity activity) {
        NativeBridgeHandler bufferLaunch = pendingLaunch;
        synchronized (bufferLaunch) {
            // The buffer is cleared only when its weakly held owner is this exact activity
            // instance; a cleared reference never matches a live activity.
            if (bufferLaunch.primary != null && bufferLaunch.secondary != null
                    && ((WeakReference) bufferLaunch.secondary).get() == activity) {
                bufferLaunch.primary = null;
                bufferLaunch.secondary = null;
            }
        }
        // Each pending route owned by the activity has its task interrupted, if one was submitted,
        // and its dispatch_route span cancelled.
        ArrayList<PendingRoute> displaced = pendingRoutes.takeByActivity(activity);
        for (PendingRoute pending : displaced) {
            Future<?> future = pending.future;
            if (future != null) {
                future.cancel(true);
            }
            pending.result.cancel(new TelemetryPayloadSupplier(pending, 8));
        }
    }
}
