/*
 * Decides whether point (x, y) falls inside or outside a half-open rectangle, as a two-argument
 * Kotlin function.
 */
package app.relight;

import kotlin.jvm.functions.Function2;

/** Rectangle test: mode 0 tests for inside, any other mode for outside. */
public final class BoundsPredicate implements Function2<Integer, Integer, Boolean> {
    public final int mode;
    public final int minY;
    public final int maxY;
    public final int minX;
    public final int maxX;

    public BoundsPredicate(int minY, int maxY, int minX, int maxX, int mode) {
        this.mode = mode;
        this.minY = minY;
        this.maxY = maxY;
        this.minX = minX;
        this.maxX = maxX;
    }

    @Override 
    public Boolean invoke(Integer x, Integer y) {
        switch (this.mode) {
            case 0:
                // The min bounds are inclusive and the max bounds exclusive: with minX 0 and maxX
                // 10, x = 9 is inside and x = 10 is not.
                return y >= this.minY && y < this.maxY && x >= this.minX && x < this.maxX;
            default:
                // This is the exact negation of case 0, so every point matches exactly one mode.
                return y < this.minY || y >= this.maxY || x < this.minX || x >= this.maxX;
        }
    }
}
