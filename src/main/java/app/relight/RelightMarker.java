package app.relight;

/** Marker interface. */
public interface RelightMarker {
}
