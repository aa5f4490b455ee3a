/*
 * Declares the three trace events of the platform.app_route domain: convert_deep_link,
 * dispatch_route and open_route. Each shares the same attribute schema and error codes.
 * buildAttributes produces the attribute map that the supplier classes hand to spans of these
 * events.
 */
package activity;

import app.analytics.RelightMaterialQnnRunner;
import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public abstract class RouteDefinitions {
    public static final AbTestEvent convertDeepLinkRoute = createRoute("convert_deep_link");
    public static final AbTestEvent dispatchRouteKey = createRoute("dispatch_route");
    public static final AbTestEvent openRouteKey = createRoute("open_route");

    /**
     * Builds the map in insertion order: source, route_kind fixed to campaign, lifecycle_state,
     * then dispatch_result. For example, a custom-scheme duplicate dispatch yields custom_scheme,
     * campaign, ready, cancelled.
     */
    public static LinkedHashMap buildAttributes(RouteSource routeSource, String lifecycleState, String dispatchResult) {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put("source", routeSource.value);
        linkedHashMap.put("route_kind", "campaign");
        linkedHashMap.put("lifecycle_state", lifecycleState);
        linkedHashMap.put("dispatch_result", dispatchResult);
        return linkedHashMap;
    }

    /**
     * Each event declares a closed set of allowed values for the four attribute keys and four
     * error codes. RouteTask reports failures with navigation_unavailable.
     */
    public static AbTestEvent createRoute(String routeKey) {
        Pattern pattern = AbTestEvent.namePattern;
        RelightMaterialQnnRunner relightMaterialQnnRunner = new RelightMaterialQnnRunner("platform.app_route", routeKey);
        relightMaterialQnnRunner.putAttribute("source", TraceAttributes.allowedValues(new HashSet(Arrays.asList("app_link", "custom_scheme", "internal"))));
        relightMaterialQnnRunner.putAttribute("route_kind", TraceAttributes.allowedValues(new HashSet(Arrays.asList("campaign"))));
        relightMaterialQnnRunner.putAttribute("lifecycle_state", TraceAttributes.allowedValues(new HashSet(Arrays.asList("received", "pending", "ready", "owner_destroyed"))));
        relightMaterialQnnRunner.putAttribute("dispatch_result", TraceAttributes.allowedValues(new HashSet(Arrays.asList("pending", "opened", "reused", "cancelled", "failed"))));
        relightMaterialQnnRunner.addErrorCode("unsupported_route");
        relightMaterialQnnRunner.addErrorCode("invalid_parameter");
        relightMaterialQnnRunner.addErrorCode("resolve_failure");
        relightMaterialQnnRunner.addErrorCode("navigation_unavailable");
        return new AbTestEvent(relightMaterialQnnRunner);
    }
}
