/*
 * On each frame, copies the animator's current value into the carousel's swipe progress and sets
 * swipe direction to the index fixed at construction. It then invalidates so the carousel redraws
 * with both. The animator must produce Float values, or the cast throws.
 */
package app.postcard;

import ai.ellalin.lumaq.ui.widgets.OnboardingHomeEmbeddedSampleCarouselView;

import android.animation.ValueAnimator;

public final class CarouselAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int index;
    public final OnboardingHomeEmbeddedSampleCarouselView carousel;

    public CarouselAnimationUpdateListener(
        OnboardingHomeEmbeddedSampleCarouselView carousel, int index) {
        this.carousel = carousel;
        this.index = index;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        OnboardingHomeEmbeddedSampleCarouselView carousel = this.carousel;
        carousel.swipeProgress = ((Float) animator.getAnimatedValue()).floatValue();
        int i = this.index;
        carousel.swipeDirection = i;
        carousel.invalidate();
    }
}
