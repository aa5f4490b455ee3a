/*
 * Restart lambda that redraws the about policy content from a fixed item list, three flags and
 * three callbacks. invoke takes the Composer and an Integer it only checks. It then calls
 * drawPolicyContent with the stored values in constructor order and the lowest bit of changedFlags
 * set.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ScreenComposeLambda implements Function2 {
    public final List items;
    public final boolean flagA;
    public final boolean flagB;
    public final Function0 onTap;
    public final Function1 onSelect;
    public final Function0 onDone;
    public final boolean flagC;
    public final int changedFlags;

    public ScreenComposeLambda(List items, boolean flagA, boolean flagB, Function0 onTap, Function1 onSelect, Function0 onDone, boolean flagC, int changedFlags) {
        this.items = items;
        this.flagA = flagA;
        this.flagB = flagB;
        this.onTap = onTap;
        this.onSelect = onSelect;
        this.onDone = onDone;
        this.flagC = flagC;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).getClass();
        // flagC comes after the callbacks here, as in the constructor, so reordering either side
        // shifts every later argument.
        AboutComposables.drawPolicyContent(this.items, this.flagA, this.flagB, this.onTap, this.onSelect, this.onDone, this.flagC, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
