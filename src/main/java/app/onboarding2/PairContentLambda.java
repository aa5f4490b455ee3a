/*
 * Replays an OnboardingImmersiveScreenKt.PageIndicator call with a stored current index and page
 * count when Compose restarts its scope.
 */
package app.onboarding2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PairContentLambda implements Function2 {
    public final int $$changed;
    public final int $currentIndex;
    public final int $pageCount;

    public PairContentLambda(int currentIndex, int pageCount, int changed) {
        this.$currentIndex = currentIndex;
        this.$pageCount = pageCount;
        this.$$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int currentIndex = this.$currentIndex;
        int pageCount = this.$pageCount;
        // PageIndicator takes the page count first and the index second, the reverse of this
        // constructor; swapping them would show the wrong page.
        OnboardingImmersiveScreenKt.PageIndicator(pageCount, currentIndex, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
        return Unit.INSTANCE;
    }
}
