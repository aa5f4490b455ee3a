package app.camera;

/**
 * Four ints stored as given; this class gives them no meaning.
 */
public final class Quad {
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;

    public Quad(int v0, int offsetX, int availableBudget, int bufferOffset) {
        this.first = v0;
        this.second = offsetX;
        this.third = availableBudget;
        this.fourth = bufferOffset;
    }
}
