/*
 * Holds the arguments of one OnboardingImmersiveVideo call so the Compose runtime can run that
 * call again when its scope restarts; invoke casts its first argument to Composer, ignores the
 * second, and replays the stored values.
 */
package app.onboarding2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LabeledContentLambda implements Function2 {
    public final int $$changed;
    public final int $currentPageId;
    public final boolean $hasNext;
    public final boolean $hasPrevious;
    public final Modifier $modifier;
    public final String $onComplete;
    public final String $onNext;

    /**
     * Parameters are stored in the same order invoke passes them on, with onNext and onComplete
     * kept as strings; changed is the caller's change mask, saved unaltered.
     */
    public LabeledContentLambda(String onNext, String onComplete, int currentPageId, boolean hasPrevious, boolean hasNext, Modifier modifier, int changed) {
        this.$onNext = onNext;
        this.$onComplete = onComplete;
        this.$currentPageId = currentPageId;
        this.$hasPrevious = hasPrevious;
        this.$hasNext = hasNext;
        this.$modifier = modifier;
        this.$$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        String onNext = this.$onNext;
        String onComplete = this.$onComplete;
        boolean hasPrevious = this.$hasPrevious;
        boolean hasNext = this.$hasNext;
        Modifier modifier = this.$modifier;
        // The lowest bit is set on the saved mask before RecomposeScopeImplKt.updateChangedFlags
        // adjusts it for the replayed call.
        OnboardingImmersiveVideoKt.OnboardingImmersiveVideo(onNext, onComplete, this.$currentPageId, hasPrevious, hasNext, modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
        return Unit.INSTANCE;
    }
}
