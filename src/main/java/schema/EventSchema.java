package schema;

import diagnostics.AbTestEvent;

/** A frozen event declaration; see AbTestEvent. */
public final class EventSchema extends AbTestEvent {
    public EventSchema(AbTestEvent builder) {
        super(builder);
    }
}
