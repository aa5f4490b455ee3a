package diagnostics;

/**
 * An event declared for Tracer.record whose supplier may yield the value of its single attribute
 * instead of a map; that value is recorded as lower-case text.
 */
public final class TraceSpec extends AbTestEvent {
    public TraceSpec(AbTestEvent event) {
        super(event);
    }
}
