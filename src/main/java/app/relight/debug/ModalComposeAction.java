/*
 * Restart lambda shared by two composables: mode 0 replays SmsLoginAgreementFooter and mode 1
 * replays UpdateGroup. The constructor used fixes the mode and what the three Object slots hold.
 * invoke casts the slots back by mode, so a value stored by one constructor must only be read in
 * its own branch, or a ClassCastException follows.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import app.postcard.AppVersionUpdateContentKt;

public final class ModalComposeAction implements Function2 {
    public final int mode;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final boolean enabled;
    public final boolean visible;
    public final Function0 onAction;
    public final Function0 onDismiss;
    public final int changeFlags;

    /**
     * Mode 1: the three Object slots hold the title, device text and release text strings, in that
     * order.
     */
    public ModalComposeAction(String str, String str2, String str3, boolean z, boolean z2, Function0 function0, Function0 function02, int i) {
        this.mode = 1;
        this.primary = str;
        this.secondary = str2;
        this.tertiary = str3;
        this.enabled = z;
        this.visible = z2;
        this.onAction = function0;
        this.onDismiss = function02;
        this.changeFlags = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Only the two constructors set mode, to 0 or 1, so the default branch always means mode
        // 1.
        switch (this.mode) {
            case 0:
                Function1 field = (Function1) this.primary;
                Function0 action = (Function0) this.secondary;
                Modifier modifier = (Modifier) this.tertiary;
                Composer composer = (Composer) obj;
                ((Integer) obj2).getClass();
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changeFlags | 1);
                // The footer receives its arguments in the order the mode-0 constructor took them,
                // including the third Function0 held in secondary; keep both in step if parameters
                // change.
                SmsLoginScreenKt.SmsLoginAgreementFooter(this.enabled, field, this.onAction, this.onDismiss, action, this.visible, modifier, composer, updateChangedFlags);
                return Unit.INSTANCE;
            default:
                String title = (String) this.primary;
                String deviceText = (String) this.secondary;
                String releaseText = (String) this.tertiary;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(this.changeFlags | 1);
                AppVersionUpdateContentKt.UpdateGroup(title, deviceText, releaseText, this.enabled, this.visible, this.onAction, this.onDismiss, composer2, updateChangedFlags2);
                return Unit.INSTANCE;
        }
    }

    /**
     * Mode 0: primary holds the Function1, secondary the third Function0, and tertiary the
     * Modifier. The first two Function0 arguments go to onAction and onDismiss.
     */
    public ModalComposeAction(boolean z, Function1 function1, Function0 function0, Function0 function02, Function0 function03, boolean z2, Modifier modifier, int i) {
        this.mode = 0;
        this.enabled = z;
        this.primary = function1;
        this.onAction = function0;
        this.onDismiss = function02;
        this.secondary = function03;
        this.visible = z2;
        this.tertiary = modifier;
        this.changeFlags = i;
    }
}
