/*
 * A Compose restart lambda for one LumaQNavigationBar call. It keeps that call's title, callback,
 * modifier, two long values, change flags and trailing int. When Compose re-runs the scope, it
 * repeats the same call with the current composer.
 */
package app.ui.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ButtonRecompose implements Function2 {
    public final int $$changed;
    public final long $color;
    public final int $currentPage;
    public final Modifier $showSlider;
    public final long $verticalOffset;
    public final Function0 $visible;
    public final String $title;

    public ButtonRecompose(String title, Function0 visible, Modifier showSlider, long color, long verticalOffset, int changed, int currentPage) {
        this.$title = title;
        this.$visible = visible;
        this.$showSlider = showSlider;
        this.$color = color;
        this.$verticalOffset = verticalOffset;
        this.$$changed = changed;
        this.$currentPage = currentPage;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        // The saved flags have their low bit set and go through updateChangedFlags rather than the
        // incoming changed argument, which is ignored. The trailing int is passed on as captured.
        LumaQBackButtonKt.LumaQNavigationBar(this.$title, this.$visible, this.$showSlider, this.$color, this.$verticalOffset, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$currentPage);
        return Unit.INSTANCE;
    }
}
