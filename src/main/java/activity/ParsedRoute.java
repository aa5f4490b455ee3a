/*
 * Result of DeepLinkParser.parse: the campaign target plus the entry form that produced it.
 */
package activity;

public final class ParsedRoute {
    public final RouteTarget route;
    public final RouteSource source;

    public ParsedRoute(RouteTarget route, RouteSource source) {
        this.route = route;
        this.source = source;
    }
}
