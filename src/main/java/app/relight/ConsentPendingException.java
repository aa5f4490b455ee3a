package app.relight;

import java.io.IOException;

/** The relight page was left before the mobile-data consent was decided. */
public final class ConsentPendingException extends IOException {
    /**
     * This extends IOException, so IOException handlers also catch it.
     */
    public ConsentPendingException() {
        super("Relight page left before mobile data consent was decided");
    }
}
