package app.gesture;

/**
 * Marker type for swipe callbacks on a zoomable image.
 */
public interface SwipeListener {
}
