/*
 * Supplies the attributes for a device-registration trace: a new map on each get, holding
 * "authenticated" then "notifications_enabled" in insertion order.
 */
package app.push;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class RegistrationStatePayload implements Supplier<Object> {
    public final boolean authenticated;
    public final boolean notificationsEnabled;

    public RegistrationStatePayload(boolean authenticated, boolean notificationsEnabled) {
        this.authenticated = authenticated;
        this.notificationsEnabled = notificationsEnabled;
    }

    @Override public Object get() {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("authenticated", this.authenticated);
        attrs.put("notifications_enabled", this.notificationsEnabled);
        return attrs;
    }
}
