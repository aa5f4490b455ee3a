/*
 * Zero-argument lambda that asks its FocusRequester for focus.
 */
package app.relight.debug;

import androidx.compose.ui.focus.FocusRequester;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FocusRequestLambda implements Function0 {
    public final int variant;
    public final FocusRequester focusRequester;

    public FocusRequestLambda(FocusRequester focusRequester, int variant) {
        this.variant = variant;
        this.focusRequester = focusRequester;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Both branches call requestFocus, so the variant does not change behavior; Unit is
        // returned to meet the Function0 contract.
        switch (this.variant) {
            case 0:
                this.focusRequester.requestFocus();
                return Unit.INSTANCE;
            default:
                this.focusRequester.requestFocus();
                return Unit.INSTANCE;
        }
    }
}
