/*
 * Stores a text-like value, two booleans, a click callback and a flags mask, then on invoke draws
 * one of three composables chosen by the constructor used: AboutComposables.drawLegalRow,
 * GalleryStatus or UpdateActions. The three constructors differ in parameter order and in what
 * text holds. It is a String for modes 0 and 1 but a Function0 for mode 2, so the field is typed
 * Object.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.postcard.AppVersionUpdateContentKt;
import app.postcard.GalleryWidgetsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class TextComposable2 implements Function2 {
    public final Object text;
    public final boolean flag;
    public final Function0 onClick;
    public final boolean enabled;
    public final int flags;
    /**
     * Set only by the constructors, to 0, 1 or 2; it decides both the target composable and how
     * text is cast.
     */
    public final int mode;

    public TextComposable2(final String text, final boolean flag, final Function0 onClick, final boolean enabled, final int flags) {
        this.mode = 0;
        this.text = text;
        this.flag = flag;
        this.onClick = onClick;
        this.enabled = enabled;
        this.flags = flags;
    }

    public TextComposable2(final boolean flag, final String text, final boolean enabled, final Function0 onClick, final int flags) {
        this.mode = 1;
        this.flag = flag;
        this.text = text;
        this.enabled = enabled;
        this.onClick = onClick;
        this.flags = flags;
    }

    public TextComposable2(final boolean flag, final boolean enabled, final Function0 onClick, final Function0 text, final int flags) {
        this.mode = 2;
        this.flag = flag;
        this.enabled = enabled;
        this.onClick = onClick;
        this.text = text;
        this.flags = flags;
    }

    @Override
    public final Object invoke(final Object composerArg, final Object changedArg) {
        final Composer composer = (Composer) composerArg;
        final int intValue = ((Integer) changedArg).intValue();
        // Every mode takes the composer and the flags last. Any mode other than 0 or 1 casts text
        // to Function0.
        switch (this.mode) {
            case 0:
                // Here the click callback comes before flag and enabled, unlike modes 1 and 2,
                // where flag comes first.
                AboutComposables.drawLegalRow(
                    (String) this.text, this.onClick, this.flag, this.enabled, composer,
                    RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            case 1:
                GalleryWidgetsKt.GalleryStatus(
                    this.flag, (String) this.text, this.enabled, this.onClick, composer,
                    RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            default:
                // Both onClick and the Function0 held in text go in as callbacks, with onClick
                // first; the flags gain their low bit before updateChangedFlags, as in the other
                // branches.
                AppVersionUpdateContentKt.UpdateActions(
                    this.flag, this.enabled, this.onClick, (Function0) this.text, composer,
                    RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
        }
    }
}
