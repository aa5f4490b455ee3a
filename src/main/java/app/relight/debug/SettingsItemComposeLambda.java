/*
 * Restart lambda that redraws a login required-checkbox row from a flag, two strings, two longs
 * and two callbacks. invoke only unboxes the Integer and forwards every stored value in
 * constructor order.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class SettingsItemComposeLambda implements Function2 {
    public final boolean enabled;
    public final String title;
    public final String summary;
    /**
     * The two longs are passed through unchanged; no arithmetic is done on them here.
     */
    public final long firstBytes;
    public final long secondBytes;
    public final Function0 onPrimary;
    public final Function0 onSecondary;
    public final int changedFlags;

    public SettingsItemComposeLambda(boolean enabled, String title, String summary, long firstBytes, long secondBytes, Function0 onPrimary, Function0 onSecondary, int changedFlags) {
        this.enabled = enabled;
        this.title = title;
        this.summary = summary;
        this.firstBytes = firstBytes;
        this.secondBytes = secondBytes;
        this.onPrimary = onPrimary;
        this.onSecondary = onSecondary;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // Example: changedFlags 0 is sent to updateChangedFlags as 1, and 4 as 5.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        LoginAgreementDialogsKt.LoginRequiredCheckboxRow(this.enabled, this.title, this.summary, this.firstBytes, this.secondBytes, this.onPrimary, this.onSecondary, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
