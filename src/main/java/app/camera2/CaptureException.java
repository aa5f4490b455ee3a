package app.camera2;

/**
 * Unchecked base for capture failures, so callers need not declare it.
 */
public abstract class CaptureException extends RuntimeException {
}
