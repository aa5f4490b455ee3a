/*
 * A Compose restart lambda for one LumaQAlertDialog call. It keeps the dialog's four strings,
 * three Function0 callbacks, modifier, Function3 content and two flag ints. It repeats the call
 * with the composer supplied when Compose restarts the scope.
 */
package app.ui.common;

import ai.ellalin.lumaq.ui.common.LumaQAlertDialogKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class TextFieldRecompose implements Function2 {
    public final int $changed;
    public final int $changed1;
    public final Function0 $onClick;
    public final Function0 $onConfirm;
    public final Function0 $onDismiss;
    public final Function3 $showMessages;
    public final Modifier $showSlider;
    public final String $showToggle;
    public final String $text;
    public final String $title;
    public final String $viewModel;

    public TextFieldRecompose(String title, String text, String viewModel, String showToggle, Function0 onConfirm, Function0 onDismiss, Modifier showSlider, Function0 onClick, Function3 showMessages, int changed, int changed1) {
        this.$title = title;
        this.$text = text;
        this.$viewModel = viewModel;
        this.$showToggle = showToggle;
        this.$onConfirm = onConfirm;
        this.$onDismiss = onDismiss;
        this.$showSlider = showSlider;
        this.$onClick = onClick;
        this.$showMessages = showMessages;
        this.$changed = changed;
        this.$changed1 = changed1;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        // Only the first flag int is adjusted, with the low bit set and passed through
        // updateChangedFlags. The second is passed unchanged. The invoke's own changed argument is
        // ignored, so every restart reuses the flags captured when the lambda was created.
        LumaQAlertDialogKt.LumaQAlertDialog(this.$title, this.$text, this.$viewModel, this.$showToggle, this.$onConfirm, this.$onDismiss, this.$showSlider, this.$onClick, this.$showMessages, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1), this.$changed1);
        return Unit.INSTANCE;
    }
}
