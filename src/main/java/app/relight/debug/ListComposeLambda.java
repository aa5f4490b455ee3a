/*
 * Restart lambda for two composables picked by the constructor. The List constructor (mode 0)
 * draws the about screen, and the String constructor (mode 1) draws the app version update
 * content. The Object fields first, second, third and callback change type with the mode, and
 * invoke casts them back to match. A field therefore must only be read in the branch of the mode
 * that filled it.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import app.postcard.AppVersionUpdateContentKt;
import app.update.UpdateCallback;

public final class ListComposeLambda implements Function2 {
    public final int mode;
    /**
     * Holds the item list in mode 0 and the first string in mode 1.
     */
    public final Object first;
    /**
     * Holds a Function0 in mode 0 and the second string in mode 1; third follows the same pattern.
     */
    public final Object second;
    public final Object third;
    public final boolean flagA;
    public final boolean flagB;
    public final Function0 onTap;
    public final Function0 onLongTap;
    /**
     * Holds a Function1 in mode 0 and an UpdateCallback in mode 1.
     */
    public final Function callback;
    public final int changedFlags;

    public ListComposeLambda(String first, String second, String third, boolean flagA, boolean flagB, Function0 onTap, Function0 onLongTap, UpdateCallback callback, int changedFlags) {
        this.mode = 1;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flagA = flagA;
        this.flagB = flagB;
        this.onTap = onTap;
        this.onLongTap = onLongTap;
        this.callback = callback;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                List list = (List) this.first;
                Function1 function1 = (Function1) this.callback;
                Function0 function0 = (Function0) this.second;
                Function0 function02 = (Function0) this.third;
                ((Integer) obj2).getClass();
                // The lowest flag bit is set before updateChangedFlags, so changedFlags 0 is
                // passed as 1.
                AboutComposables.drawScreen(list, this.flagA, this.flagB, this.onTap, this.onLongTap, function1, function0, function02, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                ((Integer) obj2).getClass();
                AppVersionUpdateContentKt.AppVersionUpdateContent((String) this.first, (String) this.second, (String) this.third, this.flagA, this.flagB, this.onTap, this.onLongTap, (UpdateCallback) this.callback, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }

    /**
     * The two trailing Function0 values go into second and third, the same slots mode 1 fills with
     * strings.
     */
    public ListComposeLambda(List list, boolean flagA, boolean flagB, Function0 onTap, Function0 onLongTap, Function1 callback, Function0 secondary, Function0 third, int changedFlags) {
        this.mode = 0;
        this.first = list;
        this.flagA = flagA;
        this.flagB = flagB;
        this.onTap = onTap;
        this.onLongTap = onLongTap;
        this.callback = callback;
        this.second = secondary;
        this.third = third;
        this.changedFlags = changedFlags;
    }
}
