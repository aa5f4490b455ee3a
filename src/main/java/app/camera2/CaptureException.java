package app.camera2;

/**
 * Unchecked base for capture failures, so callers need not declare it. The app host handlers
 * reply with its code, message and details, in that order.
 */
public abstract class CaptureException extends RuntimeException {
    public final String code;
    public final Object details;

    protected CaptureException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
