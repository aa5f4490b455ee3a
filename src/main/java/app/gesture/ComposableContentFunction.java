/*
 * Function2 taking a Composer and an int, in the shape of a Compose content lambda, that calls
 * PolaroidAlbumLargeMode again with the arguments it was built with. The constructor captures the
 * items, label, selection flag, callbacks and state holders. Each invoke passes all of them
 * through unchanged together with the Composer, then returns Unit.
 */
package app.gesture;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.camera3.CallbackDispatcher;
import app.image.DispatchingRefFunction;
import app.render.FunctionAdapter;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ComposableContentFunction implements Function2 {
    public final String label;
    public final Function1 onDismiss;
    public final Function1 onEdit;
    public final Function1 onSelect;
    public final boolean selected;
    public final List items;
    /**
     * The two changed-flag masks that PolaroidAlbumLargeMode takes as its last arguments; both
     * pass through updateChangedFlags on every invoke.
     */
    public final int changedFlags;
    public final int changedFlagsNext;
    public final FunctionAdapter layoutState;
    public final Function1 onReset;
    public final CallbackDispatcher theme;
    public final Function1 onChanged;
    public final DispatchingRefFunction sizeState;
    public final DispatchingRefFunction colorState;

    public ComposableContentFunction(List items, String label, boolean selected, Function1 onSelect, Function1 onEdit, Function1 onDismiss, DispatchingRefFunction colorState, CallbackDispatcher theme, DispatchingRefFunction sizeState, FunctionAdapter layoutState, Function1 onChanged, Function1 onReset, int changedFlags, int changedFlagsNext) {
        this.items = items;
        this.label = label;
        this.selected = selected;
        this.onSelect = onSelect;
        this.onEdit = onEdit;
        this.onDismiss = onDismiss;
        this.colorState = colorState;
        this.theme = theme;
        this.sizeState = sizeState;
        this.layoutState = layoutState;
        this.onChanged = onChanged;
        this.onReset = onReset;
        this.changedFlags = changedFlags;
        this.changedFlagsNext = changedFlagsNext;
    }

    /**
     * The Composer comes from the first argument. Bit 1 is ORed into the first mask, which in
     * Compose's changed-mask encoding forces the call to run even when its arguments are
     * unchanged. The second mask passes through without that bit.
     */
    @Override
    public final Object invoke(Object composerArg, Object old) {
        Composer composer = (Composer) composerArg;
        ((Integer) old).intValue();
        PolaroidAlbumLargeModeKt.PolaroidAlbumLargeMode(this.items, this.label, this.selected, this.onSelect, this.onEdit, this.onDismiss, this.colorState, this.theme, this.sizeState, this.layoutState, this.onChanged, this.onReset, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsNext));
        return Unit.INSTANCE;
    }
}
