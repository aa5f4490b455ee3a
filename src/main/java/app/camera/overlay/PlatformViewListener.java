package app.camera.overlay;

/**
 * Told of an overlay engine's lifecycle: dispose before the engine restarts, detach before it is
 * destroyed.
 */
public interface PlatformViewListener {
    void dispose();

    void detach();
}
