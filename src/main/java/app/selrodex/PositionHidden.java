/*
 * Shared stateless instance marking that the entry is not shown.
 */
package app.selrodex;

public final class PositionHidden implements PositionState {
    public static final PositionHidden INSTANCE = new PositionHidden();
}
