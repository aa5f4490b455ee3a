package keys;

/**
 * The answer slot a key responder gets for one event: callback is the shared pending-event record
 * of that event, handled starts false.
 */
public final class KeyResponse {
    public Object callback;
    public boolean handled;
}
