package app.selrodex;

/** What the operation position entry shows: PositionEnabled with its entry, or PositionHidden. */
public interface PositionState {
}
