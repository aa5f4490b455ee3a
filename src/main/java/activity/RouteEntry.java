/*
 * Holds one validated deepLinks entry from the route configuration. RouteConfig.parse builds it
 * after checking that the scheme is https, the host is lowercase without port or user info, and
 * both patterns use only the id parameter.
 */
package activity;

import ai.ellalin.lumaq.diagnostics.BinaryMessenger;
import app.image.NativeBridgeHandler;

/**
 * Deep Link 路由入口：scheme、host、pathPattern 与路由模板。
 */
public final class RouteEntry {
    public final String scheme;
    public final String host;
    public final BinaryMessenger pathPattern;
    public final NativeBridgeHandler routeTemplate;

    /** 创建一条 Deep Link 路由入口。 */
    public RouteEntry(String scheme, String host, BinaryMessenger pathPattern, NativeBridgeHandler routeTemplate) {
        this.scheme = scheme;
        this.host = host;
        this.pathPattern = pathPattern;
        this.routeTemplate = routeTemplate;
    }
}
