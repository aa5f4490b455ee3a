/*
 * Publishes a fixed table of five ascending int offsets for shared lookup.
 */
package app.gesture.model;

public abstract class LevelOffsets {

    public static final int[] OFFSETS = new int[]{0, 5, 9, 13, 17};
}
