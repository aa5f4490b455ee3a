package ai.ellalin.lumaq.diagnostics;

/**
 * The noise reduction mode chosen for a capture request, with its log name and the reason.
 */
public final class NoiseReductionSelection {
    public final int mode;
    public final boolean enabled;
    public final String modeName;
    public final String reason;

    public NoiseReductionSelection(int mode, boolean enabled, String modeName, String reason) {
        this.mode = mode;
        this.enabled = enabled;
        this.modeName = modeName;
        this.reason = reason;
    }
}
