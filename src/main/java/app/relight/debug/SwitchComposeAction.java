/*
 * Restart lambda for two composables selected by mode. Mode 0 replays
 * ClearCacheComposablesKt.clearSmallButton, and any other value replays AppTheme.applyTheme. Each
 * gets the two booleans and the content captured at construction.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import app.theme.AppTheme;

public final class SwitchComposeAction implements Function2 {
    public final int mode;
    public final boolean expanded;
    public final boolean selected;
    public final Function content;
    public final int changeFlags;

    /**
     * content is typed as the common Function supertype because mode 0 casts it to Function0 and
     * other modes to Function2. A mismatched pair throws ClassCastException in invoke.
     */
    public SwitchComposeAction(boolean expanded, boolean selected, Function content, int changeFlags, int mode) {
        this.mode = mode;
        this.expanded = expanded;
        this.selected = selected;
        this.content = content;
        this.changeFlags = changeFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                Function0 content = (Function0) this.content;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                // Both branches add the low force bit to the saved flags before conversion, so the
                // replay is not skipped.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changeFlags | 1);
                ClearCacheComposablesKt.clearSmallButton(this.expanded, this.selected, content, composer, updateChangedFlags);
                return Unit.INSTANCE;
            default:
                Function2 content2 = (Function2) this.content;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).getClass();
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(this.changeFlags | 1);
                AppTheme.applyTheme(this.expanded, this.selected, content2, composer2, updateChangedFlags2);
                return Unit.INSTANCE;
        }
    }
}
