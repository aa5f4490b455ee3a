/*
 * Callbacks for carousel navigation: previous, next, and a swipe settling.
 */
package app.postcard;

public interface CarouselListener {
    void onSettled();

    void onNext();

    void onPrevious();
}
