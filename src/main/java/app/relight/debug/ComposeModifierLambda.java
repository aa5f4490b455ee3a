/*
 * Restart lambda shared by two composables and chosen by variant: 0 and 1 both call
 * SmsLoginScreenKt.SmsInvalidPhoneToast with identical arguments, and any other variant calls
 * OnboardingImmersiveImageKt.ImmersiveImage. The content field holds a Function0 for the toast and
 * a String for the image, so the variant must match what was stored.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import app.onboarding2.OnboardingImmersiveImageKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ComposeModifierLambda implements Function2 {
    public final int variant;
    public final int value;
    /**
     * Cast by variant at invoke time; a String under variant 0 or 1, or a Function0 under the
     * default branch, throws ClassCastException.
     */
    public final Object content;
    public final boolean visible;
    public final Modifier modifier;
    public final int flags;

    public ComposeModifierLambda(int value, Function0 onDismiss, boolean visible, Modifier modifier, int flags, int variant) {
        this.variant = variant;
        this.value = value;
        this.content = onDismiss;
        this.visible = visible;
        this.modifier = modifier;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        int variant = this.variant;
        Composer composer = (Composer) composerArg;
        ((Number) changedArg).getClass();
        // Bit 0 forces the restarted call; e.g. flags 2 becomes 3 before updateChangedFlags.
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
        switch (variant) {
            case 0:
                SmsLoginScreenKt.SmsInvalidPhoneToast(this.value, (Function0) this.content, this.visible, this.modifier, composer, updatedFlags);
                return Unit.INSTANCE;
            case 1:
                SmsLoginScreenKt.SmsInvalidPhoneToast(this.value, (Function0) this.content, this.visible, this.modifier, composer, updatedFlags);
                return Unit.INSTANCE;
            default:
                OnboardingImmersiveImageKt.ImmersiveImage((String) this.content, this.value, this.visible, this.modifier, composer, updatedFlags);
                return Unit.INSTANCE;
        }
    }

    public ComposeModifierLambda(String content, int value, boolean visible, Modifier modifier, int flags) {
        // Always selects the image branch, since only this constructor takes a String content.
        this.variant = 2;
        this.content = content;
        this.value = value;
        this.visible = visible;
        this.modifier = modifier;
        this.flags = flags;
    }
}
