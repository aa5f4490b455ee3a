package app.preview;

/**
 * The callbacks a camera controller reports its preview to.
 */
public final class PreviewCallbacks {
}
