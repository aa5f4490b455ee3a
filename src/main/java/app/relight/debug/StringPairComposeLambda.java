/*
 * Restart lambda that draws a label and value pair in one of two debug composables, chosen by
 * mode.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class StringPairComposeLambda implements Function2 {
    public final int mode;
    public final String first;
    public final String second;
    public final int changedFlags;

    /**
     * Parameters start with the flags and the mode, then the label and value, which differs from
     * the field declaration order.
     */
    public StringPairComposeLambda(int changedFlags, int mode, String first, String second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String label = this.first;
        String value = this.second;
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // Mode 0 draws a response box and any other value an info row; both get the same label,
        // value and flags.
        switch (this.mode) {
            case 0:
                ProtocolPolicyDebugKt.DebugResponseBox(label, value, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                SandboxBrowserKt.DebugInfoRow(label, value, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
