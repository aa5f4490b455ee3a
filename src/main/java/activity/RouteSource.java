/*
 * Lists the three ways a route can enter; value is the string written to the source trace
 * attribute.
 */
package activity;

public enum RouteSource {
    APP_LINK("app_link"),
    CUSTOM_SCHEME("custom_scheme"),
    INTERNAL("internal");

    public final String value;

    RouteSource(String str) {
        this.value = str;
    }
}
