package app.gesture;

/**
 * Zoom state saved by ZoomableImageView.updateFocusPoint: the scale and the drawable point under
 * the viewport centre, as fractions of the drawable size.
 */
public final class FeedbackException {
    public final float scale;
    public final float focusX;
    public final float focusY;

    public FeedbackException(float scale, float focusX, float focusY) {
        this.scale = scale;
        this.focusX = focusX;
        this.focusY = focusY;
    }
}
