/*
 * Immutable pair of floats; the first constructor argument becomes x and the second y.
 */
package app.camera;

public final class Offset2F {
    public final float x;
    public final float y;

    public Offset2F(float u, float v) {
        this.x = u;
        this.y = v;
    }
}
