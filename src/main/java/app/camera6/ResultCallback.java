/*
 * Receives one DismissResult when a BlurPreviewOverlay session ends. The overlay clears its
 * reference before calling, so each registration fires at most once.
 */
package app.camera6;

public interface ResultCallback {
    void onResult(DismissResult result);
}
