package app.camera;

/**
 * A counter that starts at the given value.
 */
public final class SequenceCounter {
    public int value;

    public SequenceCounter(int value) {
        this.value = value;
    }
}
