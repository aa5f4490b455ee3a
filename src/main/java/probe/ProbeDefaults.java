package probe;

/**
 * Defaults of the camera device probe; holds no state of its own.
 */
public final class ProbeDefaults {
    public ProbeDefaults() {
    }
}
