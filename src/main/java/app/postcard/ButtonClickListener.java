/*
 * Forwards a button click to the owner's action handler, calling onPrevious when action is 0 and
 * onNext for any other value. The handler is read at click time, so later changes are honored, and
 * a null handler makes the click do nothing.
 */
package app.postcard;

import ai.ellalin.lumaq.ui.widgets.OnboardingHomeEmbeddedView;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action; // 0 for previous, anything else for next
    public final OnboardingHomeEmbeddedView owner;

    public ButtonClickListener(OnboardingHomeEmbeddedView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                CarouselListener carouselListener = owner.actionHandler;
                if (carouselListener != null) {
                    carouselListener.onPrevious();
                }
                break;
            default:
                CarouselListener nextListener = owner.actionHandler;
                if (nextListener != null) {
                    nextListener.onNext();
                }
                break;
        }
    }
}
