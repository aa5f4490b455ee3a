package app.camera;

/**
 * Which camera was requested, which one is active and which one is the fallback, with the source
 * and status of that choice.
 */
public final class StatusRecord {
    public int requestedId;
    public int activeId;
    public int fallbackId;
    public int attemptId;
    public String source;
    public String status;
    public String requirement;
}
