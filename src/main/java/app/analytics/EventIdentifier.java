package app.analytics;

import java.util.regex.Pattern;

/** The event, module and page ids of one tracked event; each must be a valid identifier. */
public final class EventIdentifier {
    public static final Pattern idPattern = Pattern.compile("^[a-z][a-z0-9_]{0,63}$");

    public final String eventId;
    public final String moduleId;
    public final String pageId;

    public EventIdentifier(String eventId, String moduleId, String pageId) {
        if (!isValid(eventId) || !isValid(moduleId) || !isValid(pageId)) {
            throw new IllegalArgumentException("invalid_event_identifier");
        }
        this.eventId = eventId;
        this.moduleId = moduleId;
        this.pageId = pageId;
    }

    public static boolean isValid(String value) {
        return value != null && idPattern.matcher(value).matches();
    }
}
