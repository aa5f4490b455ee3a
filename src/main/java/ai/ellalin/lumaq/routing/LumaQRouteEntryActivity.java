/*
 * Entry point for deep links. It first checks whether any other app activity is alive, then parses
 * the intent's data URI. When the runtime has a campaign handler, it resolves that URI through the
 * route configuration, and an app link must match exactly one configured entry. A resolved route
 * is dispatched at once when the runtime is ready, has a current non-entry activity and consent is
 * given; otherwise it is parked in the runtime's pending-launch slot. If no other activity was
 * alive, the startup activity is launched, and the entry activity finishes itself in every case.
 */
package ai.ellalin.lumaq.routing;

import app.image.NativeBridgeHandler;

import ai.ellalin.lumaq.LumaQStartupActivity;
import ai.ellalin.lumaq.diagnostics.BinaryMessenger;
import ai.ellalin.lumaq.diagnostics.MapSupplier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import activity.ActivityTracker;
import activity.DeepLinkParser;
import activity.ParsedRoute;
import activity.RouteConfig;
import activity.RouteDefinitions;
import activity.RouteEntry;
import activity.RouteRuntime;
import activity.RouteSource;
import activity.RouteStateSupplier;
import activity.RouteTarget;

import app.consent.ConsentGate;

import app.onboarding.TelemetryPayloadSupplier;

import diagnostics.TraceSpan;
import diagnostics.Tracer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class LumaQRouteEntryActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RouteRuntime runtime = RouteRuntime.instance();
        boolean hadHostActivity;
        ActivityTracker activityTracker = runtime.lifecycleCallbacks;
        // Locking the tracker keeps its list stable while dead weak references are pruned and the
        // remaining ones are scanned.
        synchronized (activityTracker) {
            Iterator<WeakReference<Activity>> activityIterator = activityTracker.activities.iterator();
            while (activityIterator.hasNext()) {
                if (activityIterator.next().get() == null) activityIterator.remove();
            }
            List<WeakReference<Activity>> hostActivities = activityTracker.activities;
            int hostActivityIndex = 0;
            int hostActivityCount = hostActivities.size();
            while (true) {
                if (hostActivityIndex >= hostActivityCount) {
                    hadHostActivity = false;
                    break;
                }
                Activity hostActivity = hostActivities.get(hostActivityIndex).get();
                hostActivityIndex++;
                // Looks for the first live activity that is not a route entry, so a stack holding
                // only entry activities still counts as having no host.
                if (hostActivity != null && !(hostActivity instanceof LumaQRouteEntryActivity)) {
                    hadHostActivity = true;
                    break;
                }
            }
        }
        if (getIntent() != null && getIntent().getDataString() != null) {
            String uri = getIntent().getDataString();
            ParsedRoute parsedRoute = DeepLinkParser.parse(uri);
            RouteSource routeSource = uri.toLowerCase(Locale.ROOT).startsWith("lumaq:") ? RouteSource.CUSTOM_SCHEME : RouteSource.APP_LINK;
            TraceSpan trace = Tracer.startWith(RouteDefinitions.convertDeepLinkRoute, new RouteStateSupplier(routeSource, 0));
            // An unparsable URI stops routing here, but the host check below still runs and the
            // activity still finishes.
            if (parsedRoute == null) {
                trace.fail("invalid_parameter");
            } else {
                ParsedRoute routeToUse = null;
                // Without a campaign handler, routeToUse stays null, so every parsed link is
                // reported as unsupported.
                if (runtime.hasCampaignHandler) {
                    RouteConfig routeConfig = runtime.routeConfig;
                    ParsedRoute originalParsedRoute = DeepLinkParser.parse(uri);
                    // isUniversalLink follows the parser's own source, not the scheme test made
                    // above.
                    boolean isUniversalLink = originalParsedRoute != null && originalParsedRoute.source == RouteSource.APP_LINK;
                    if (originalParsedRoute != null) {
                        RouteTarget outerRoute = originalParsedRoute.route;
                        RouteSource outerSource = originalParsedRoute.source;
                        boolean validUniversalLink = true;
                        if (outerSource == RouteSource.APP_LINK) {
                            int universalSchemeMatchCount = 0;
                            for (RouteEntry entry : routeConfig.deepLinks) {
                                String testUniversalHost = entry.host;
                                if ("https".equals(entry.scheme) && "link.app.example".equals(testUniversalHost)) {
                                    String universalLinkUrl = "https://" + testUniversalHost + BinaryMessenger.expandTemplate(entry.pathPattern, Collections.singletonMap("id", outerRoute.id));
                                    String expectedUniversalLinkUrl = "https://link.app.example/op/event/" + outerRoute.id;
                                    if (universalLinkUrl.equals(expectedUniversalLinkUrl)) {
                                        NativeBridgeHandler pair = entry.routeTemplate;
                                        String routePattern = (String) pair.primary;
                                        String customSchemeUrl = "lumaq://" + routePattern + BinaryMessenger.expandTemplate((BinaryMessenger) pair.secondary, Collections.singletonMap("id", outerRoute.id));
                                        if (customSchemeUrl.equals(outerRoute.toUri())) {
                                            universalSchemeMatchCount++;
                                        }
                                    }
                                }
                            }
                            validUniversalLink = universalSchemeMatchCount == 1;
                        }
                        // Links that are not app links skip the match count and go straight to
                        // lookup; a failed lookup leaves the route unresolved.
                        if (!isUniversalLink || validUniversalLink) {
                            NativeBridgeHandler findResult = routeConfig.findRoute(outerRoute);
                            if (findResult != null) {
                                // The lookup result's second element is the route actually used,
                                // and it keeps the originally parsed source.
                                RouteTarget innerRoute = (RouteTarget) findResult.secondary;
                                RouteSource innerSource = originalParsedRoute.source;
                                routeToUse = new ParsedRoute(innerRoute, innerSource);
                            }
                        }
                    }
                }
                if (routeToUse == null) {
                    trace.fail("unsupported_route");
                } else {
                    trace.succeedWith(new TelemetryPayloadSupplier(routeToUse, 7));
                    RouteTarget targetRoute = routeToUse.route;
                    RouteSource routeSource1 = routeToUse.source;
                    // Holding the runtime lock makes the readiness check and the following
                    // dispatch or pending store one step with respect to other code that locks the
                    // runtime.
                    synchronized (runtime) {
                        Activity currentActivity = runtime.lifecycleCallbacks.getCurrentActivity();
                        // Immediate dispatch needs all four conditions; if any one fails, the
                        // route is parked instead.
                        if (runtime.ready && currentActivity != null && !(currentActivity instanceof LumaQRouteEntryActivity) && ConsentGate.consentGiven.get()) {
                            runtime.dispatchRoute(targetRoute, routeSource1, currentActivity);
                        } else {
                            NativeBridgeHandler store = runtime.pendingLaunch;
                            ParsedRoute routeToStore = new ParsedRoute(targetRoute, routeSource1);
                            // The current activity is kept as the source only when the runtime is
                            // ready and it is not an entry activity. It is held through a weak
                            // reference, so parking the route does not keep it alive.
                            Activity sourceActivity = !runtime.ready || currentActivity instanceof LumaQRouteEntryActivity ? null : currentActivity;
                            synchronized (store) {
                                // The slot holds one route, so a newer link overwrites any route
                                // already pending.
                                store.primary = routeToStore;
                                store.secondary = sourceActivity == null ? null : new WeakReference<>(sourceActivity);
                            }
                            Tracer.startWith(RouteDefinitions.dispatchRouteKey, new MapSupplier(routeSource1, "pending", 2))
                                    .succeedWith(new RouteStateSupplier(routeSource1, 2));
                        }
                    }
                }
            }
        }
        // The host check was made before routing, so when no other activity was alive the startup
        // activity opens with no transition animation, even if the route was parked.
        if (!hadHostActivity) {
            startActivity(new Intent(this, LumaQStartupActivity.class));
            overridePendingTransition(0, 0);
        }
        // Reached on every path, so the entry activity does not remain as a screen.
        finish();
    }
}
