package spring;

/** Where the focus ring is drawn: its centre and whether the exposure slider sits on its left. */
public final class SpringValue {
    public final float x;
    public final float y;
    public final boolean nearRightEdge;

    public SpringValue(float x, float y, boolean onRightEdge) {
        this.x = x;
        this.y = y;
        this.nearRightEdge = onRightEdge;
    }
}
