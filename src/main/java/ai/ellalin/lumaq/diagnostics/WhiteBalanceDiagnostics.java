package ai.ellalin.lumaq.diagnostics;

/**
 * The last auto white balance snapshot restored when Auto was switched back on, and how many
 * times that happened.
 */
public final class WhiteBalanceDiagnostics {
    public int restoredKelvin;
    public int restoredTint;
    public int restoreCount;

    public WhiteBalanceDiagnostics() {
    }

    public synchronized void record(int kelvin, int tint) {
        restoredKelvin = kelvin;
        restoredTint = tint;
        restoreCount++;
    }
}
