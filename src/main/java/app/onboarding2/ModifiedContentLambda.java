/*
 * Stores the arguments of one OnboardingImmersiveScreenKt.MediaPage call so Compose can rerun it
 * when its scope restarts; invoke casts the first argument to Composer and ignores the second.
 */
package app.onboarding2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import app.onboarding.ImmersivePage;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ModifiedContentLambda implements Function2 {
    public final int $$changed;
    public final Modifier $modifier;
    public final boolean $showCaption;
    public final boolean $showPreview;
    public final int $variant;
    public final ImmersivePage state;

    /**
     * Arguments are kept in the order MediaPage takes them: page state, variant, caption flag,
     * preview flag, modifier, then the change mask.
     */
    public ModifiedContentLambda(ImmersivePage state, int variant, boolean showCaption, boolean showPreview, Modifier modifier, int changed) {
        this.state = state;
        this.$variant = variant;
        this.$showCaption = showCaption;
        this.$showPreview = showPreview;
        this.$modifier = modifier;
        this.$$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ImmersivePage immersivePageUiState = this.state;
        // The saved mask gets its lowest bit set and then passes through updateChangedFlags before
        // the replay.
        OnboardingImmersiveScreenKt.MediaPage(immersivePageUiState, this.$variant, this.$showCaption, this.$showPreview, this.$modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
        return Unit.INSTANCE;
    }
}
