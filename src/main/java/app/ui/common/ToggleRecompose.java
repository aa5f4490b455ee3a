/*
 * A Compose restart lambda for one LumaQAlertButton call. It keeps the title, a boolean, a
 * Function0 callback, two long values, a float, a modifier and the change flags. It repeats that
 * call with the composer given on recomposition.
 */
package app.ui.common;

import ai.ellalin.lumaq.ui.common.LumaQAlertDialogKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ToggleRecompose implements Function2 {
    public final int $$changed;
    public final long $alertState;
    public final Modifier $checked;
    public final float $elevation;
    public final long $paddingVertical1;
    public final Function0 $paddingVertical2;
    public final boolean $paddingHorizontal1;
    public final String $title;

    public ToggleRecompose(String title, boolean paddingHorizontal1, Function0 paddingVertical2, long paddingVertical1, long alertState, float elevation, Modifier checked, int changed) {
        this.$title = title;
        this.$paddingHorizontal1 = paddingHorizontal1;
        this.$paddingVertical2 = paddingVertical2;
        this.$paddingVertical1 = paddingVertical1;
        this.$alertState = alertState;
        this.$elevation = elevation;
        this.$checked = checked;
        this.$$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        // Unlike the other restart lambdas here, there is no trailing int. Only the captured
        // flags, with the low bit set and updated, follow the composer, and the invoke's own
        // changed argument is not used.
        LumaQAlertDialogKt.LumaQAlertButton(this.$title, this.$paddingHorizontal1, this.$paddingVertical2, this.$paddingVertical1, this.$alertState, this.$elevation, this.$checked, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
        return Unit.INSTANCE;
    }
}
