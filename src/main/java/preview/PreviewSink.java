package preview;

/**
 * Where the controller's preview frames go.
 */
public final class PreviewSink {
}
