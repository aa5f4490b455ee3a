package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Restart lambda for UploadTitle (param is the image count), and the stored flags
 * get bit 0 set to force the call.
 */
public final class ComposeBoolLambda implements Function2 {
    public final int param;
    public final boolean checked;
    public final int flags;

    public ComposeBoolLambda(int param, boolean checked, int flags) {
        this.param = param;
        this.checked = checked;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Number) changedArg).intValue();
        FeedbackComposables.UploadTitle(this.param, this.checked, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
        return Unit.INSTANCE;
    }
}
