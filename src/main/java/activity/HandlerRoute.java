/*
 * Binds one entry of the configured routes array, parsed as a relative URI pattern, to the handler
 * id that must be registered in RouteConfig.handlers.
 */
package activity;

import app.image.NativeBridgeHandler;

public final class HandlerRoute {
    public final NativeBridgeHandler template;
    public final String handlerId;

    public HandlerRoute(NativeBridgeHandler nativeBridgeHandler, String str) {
        this.template = nativeBridgeHandler;
        this.handlerId = str;
    }
}
