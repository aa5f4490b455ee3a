/*
 * Marker type; callers cast implementations to ZoomListenerAdapter to reach its callbacks.
 */
package app.gesture;

public interface ZoomInteractionListener {
}
