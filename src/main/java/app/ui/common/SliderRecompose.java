/*
 * A Compose restart lambda for one LumaQBackButton call. It keeps the dismiss callback, modifier,
 * float, string, change flags and trailing int. It repeats that call with the composer given on
 * recomposition.
 */
package app.ui.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class SliderRecompose implements Function2 {
    public final int $$changed;
    public final int $endX;
    public final Function0 $onDismiss;
    public final Modifier $showSlider;
    public final float $startX;
    public final String $step;

    public SliderRecompose(Function0 onDismiss, Modifier showSlider, float startX, String step, int changed, int endX) {
        this.$onDismiss = onDismiss;
        this.$showSlider = showSlider;
        this.$startX = startX;
        this.$step = step;
        this.$$changed = changed;
        this.$endX = endX;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        // The captured flags with the low bit set are updated and passed on. The invoke's own
        // changed argument is not used, and the trailing int is passed as captured.
        LumaQBackButtonKt.LumaQBackButton(this.$onDismiss, this.$showSlider, this.$startX, this.$step, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$endX);
        return Unit.INSTANCE;
    }
}
