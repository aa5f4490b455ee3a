/*
 * Holds one AtomicBoolean, false at start, that threads share to signal cancellation.
 */
package app.relight;

import java.util.concurrent.atomic.AtomicBoolean;

/** Shared cancellation flag. */
public final class CancelFlag {
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
}
