package ai.ellalin.lumaq.diagnostics;

/**
 * A white balance value pair (kelvin, tint), set together under this object's lock.
 */
public final class WhiteBalanceSample {
    public int kelvin;
    public int tint;

    public WhiteBalanceSample() {
    }

    public synchronized void set(int kelvin, int tint) {
        this.kelvin = kelvin;
        this.tint = tint;
    }
}
