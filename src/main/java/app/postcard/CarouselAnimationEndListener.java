/*
 * Finishes a carousel settle animation. It always clears the carousel's animator, resets swipe
 * progress and direction, and redraws. Only a forward, uncancelled run moves currentIndex back by
 * step with wraparound, updates the content description, and calls onSettled if the user committed
 * the swipe. Android calls onAnimationCancel before onAnimationEnd, so the cancelled flag is set
 * before it is read, and auto-advance is rescheduled only when not cancelled.
 */
package app.postcard;

import ai.ellalin.lumaq.ui.widgets.OnboardingHomeEmbeddedSampleCarouselView;
import ai.ellalin.lumaq.ui.widgets.OnboardingHomeEmbeddedView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import app.camera.overlay.ModeSelectionBorder;
import app.gesture.CarouselCallback;

public final class CarouselAnimationEndListener extends AnimatorListenerAdapter {
    public final boolean forward;
    public final int step;
    public final OnboardingHomeEmbeddedSampleCarouselView carousel;
    public boolean cancelled;

    public CarouselAnimationEndListener(OnboardingHomeEmbeddedSampleCarouselView carousel, boolean forward, int step) {
        this.carousel = carousel;
        this.forward = forward;
        this.step = step;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        this.cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        OnboardingHomeEmbeddedSampleCarouselView carousel = this.carousel;
        carousel.settleAnimator = null;
        if (this.forward && !this.cancelled) {
            // Read before swipeCommitted is cleared below, so the notification follows the
            // finished swipe's state.
            boolean wasCommitted = carousel.swipeCommitted;
            int nextIndex = carousel.currentIndex - this.step;
            ModeSelectionBorder[] pages = carousel.pages;
            int pagesCount = pages.length;
            // Java's % keeps the dividend's sign, so a negative result is shifted up; for example,
            // index 0, step 1 and 5 pages give -1, which becomes 4.
            int wrappedIndex = nextIndex % pagesCount;
            if (wrappedIndex < 0) {
                wrappedIndex += pagesCount;
            }
            carousel.currentIndex = wrappedIndex;
            carousel.setContentDescription((String) pages[wrappedIndex].borderView);
            carousel.swipeCommitted = false;
            if (wasCommitted) {
                CarouselCallback listener = carousel.manualSwipeListener;
                if (listener != null) {
                    CarouselListener target = ((OnboardingHomeEmbeddedView)
                            ((androidx.core.view.inputmethod.TaggedCallbackAdapter) listener).target).actionHandler;
                    if (target != null) {
                        target.onSettled();
                    }
                }
            }
        }
        carousel.swipeProgress = 0.0f;
        carousel.swipeDirection = 0;
        carousel.invalidate();
        if (!this.cancelled) {
            carousel.scheduleAutoAdvance();
        }
    }
}
