/*
 * Restart lambda that replays one LegalDocumentWebComposables.LegalWebScreen call with the label,
 * Uri, flag and three callbacks captured at construction, adding the force bit to the saved flags.
 */
package app.relight.debug;

import android.net.Uri;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ImageComposeAction implements Function2 {
    public final String label;
    public final Uri uri;
    public final boolean enabled;
    public final Function0 onClick;
    public final Function0 onDismiss;
    public final Function0 onConfirm;
    public final int changeFlags;

    /**
     * Parameter and field names cross here: the fourth argument is stored in onClick and the sixth
     * in onConfirm. LegalWebScreen receives the fields in the order onClick, onDismiss, onConfirm,
     * so the callbacks keep the argument order.
     */
    public ImageComposeAction(String str, Uri uri, boolean z, Function0 onConfirm, Function0 onDismiss, Function0 onClick, int i) {
        this.label = str;
        this.uri = uri;
        this.enabled = z;
        this.onClick = onConfirm;
        this.onDismiss = onDismiss;
        this.onConfirm = onClick;
        this.changeFlags = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changeFlags | 1);
        LegalDocumentWebComposables.LegalWebScreen(this.label, this.uri, this.enabled, this.onClick, this.onDismiss, this.onConfirm, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
