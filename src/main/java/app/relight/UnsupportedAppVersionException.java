package app.relight;

import java.io.IOException;

/** The running app version does not support the relight model. */
public final class UnsupportedAppVersionException extends IOException {
    /**
     * This extends IOException, so IOException handlers also catch it.
     */
    public UnsupportedAppVersionException() {
        super("The app version does not support the relight model");
    }
}
