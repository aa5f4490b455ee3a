package buffer;

/**
 * The last few samples, kept up to the window size.
 */
public final class SampleWindow {
    public final long[] samples;

    public SampleWindow(int size) {
        this.samples = new long[size];
    }
}
