/*
 * Immutable label for one still frame holding an EV offset, its index and the total count, printed
 * by toString for logs.
 */
package app.camera;

public final class StillCaptureTag {

    public final int evOffset;
    public final int index;
    public final int total;

    public StillCaptureTag(int evOffset, int index, int total) {
        this.evOffset = evOffset;
        this.index = index;
        this.total = total;
    }

    public String toString() {
        return "StillCaptureTag{evOffset=" + this.evOffset + ", index=" + this.index + ", total=" + this.total + '}';
    }
}
