package app.relight;

import java.io.IOException;

/** Relight is not supported on the device's chipset. */
public final class UnsupportedChipsetException extends IOException {
    /**
     * This extends IOException, so IOException handlers also catch it.
     */
    public UnsupportedChipsetException() {
        super("Relight model is not supported on this chipset");
    }
}
