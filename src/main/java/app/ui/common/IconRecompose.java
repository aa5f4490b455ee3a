/*
 * A Compose restart lambda for one LumaQAlertMessage call. It keeps that call's title, modifier,
 * label resource id, two long values, change flags and trailing int. It repeats the call with the
 * composer supplied on recomposition.
 */
package app.ui.common;

import ai.ellalin.lumaq.ui.common.LumaQAlertDialogKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class IconRecompose implements Function2 {
    public final int $$changed;
    public final int $labelRes;
    public final long $orientation;
    public final Modifier $showToggle;
    public final long $subtitle;
    public final String $title;
    public final int $value;

    public IconRecompose(String title, Modifier showToggle, int labelRes, long subtitle, long orientation, int changed, int value) {
        this.$title = title;
        this.$showToggle = showToggle;
        this.$labelRes = labelRes;
        this.$subtitle = subtitle;
        this.$orientation = orientation;
        this.$$changed = changed;
        this.$value = value;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        // The stored flags, with the low bit set and updated, are used in place of the incoming
        // changed argument. The trailing int goes through unchanged.
        LumaQAlertDialogKt.LumaQAlertMessage(this.$title, this.$showToggle, this.$labelRes, this.$subtitle, this.$orientation, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$value);
        return Unit.INSTANCE;
    }
}
