/*
 * Restart lambda for three composables, picked by which of three constructors built it. Mode 0
 * draws a variant option row, mode 1 an environment row and mode 2 a legal web view. primary and
 * secondary hold strings in modes 0 and 1, but a Uri and a Modifier in mode 2. invoke casts them
 * by mode.
 */
package app.relight.debug;

import android.net.Uri;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class MultiComposeLambda implements Function2 {
    public final int mode;
    /**
     * Typed Comparable because it holds either a String or a Uri, and both implement it.
     */
    public final Comparable primary;
    public final boolean enabled;
    public final Function0 onClick;
    public final Object secondary;
    public final int changedFlags;

    /**
     * Mode 0 takes (String, boolean, String) and mode 1 takes (String, String, boolean), so
     * argument order alone picks the row type.
     */
    public MultiComposeLambda(String str, boolean enabled, String str2, Function0 onClick, int changedFlags) {
        this.mode = 0;
        this.primary = str;
        this.enabled = enabled;
        this.secondary = str2;
        this.onClick = onClick;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Object obj3 = this.primary;
        Object obj4 = this.secondary;
        switch (this.mode) {
            case 0:
                ((Integer) obj2).intValue();
                // As for LegalWebView, the composer and the flags go last.
                ABTestDebugKt.VariantOption((String) obj3, this.enabled, (String) obj4, this.onClick, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 1:
                ((Integer) obj2).intValue();
                // Mode 1 passes secondary before enabled, matching its constructor order.
                MagicSettingsKt.magicEnvironmentRow((String) obj3, (String) obj4, this.enabled, this.onClick, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                ((Integer) obj2).getClass();
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                // A literal 0 follows the compose flags here; the other two modes pass no such
                // extra int.
                LegalDocumentWebComposables.LegalWebView((Uri) obj3, this.enabled, this.onClick, (Modifier) obj4, (Composer) obj, updateChangedFlags, 0);
                return Unit.INSTANCE;
        }
    }

    public MultiComposeLambda(String str, String str2, boolean enabled, Function0 onClick, int changedFlags) {
        this.mode = 1;
        this.primary = str;
        this.secondary = str2;
        this.enabled = enabled;
        this.onClick = onClick;
        this.changedFlags = changedFlags;
    }

    public MultiComposeLambda(Uri uri, boolean enabled, Function0 onClick, Modifier modifier, int changedFlags) {
        this.mode = 2;
        this.primary = uri;
        this.enabled = enabled;
        this.onClick = onClick;
        this.secondary = modifier;
        this.changedFlags = changedFlags;
    }
}
