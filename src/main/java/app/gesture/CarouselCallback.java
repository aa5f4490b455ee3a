package app.gesture;

/**
 * Marker type for tap and swipe callbacks. Callers cast implementations to
 * androidx.core.view.inputmethod.TaggedCallbackAdapter before use.
 */
public interface CarouselCallback {
}
