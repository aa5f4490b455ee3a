/*
 * A shared Compose restart lambda for two composables that take no arguments besides the composer
 * and flags. Type 0 re-runs LumaQGlassDialogWindowEffect, and any other type re-runs
 * LoginSections.LoginHeroSection.
 */
package app.ui.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import app.relight.debug.LoginSections;

public final class SwitchRecompose implements Function2 {
    public final int type;
    public final int changed;

    public SwitchRecompose(int changed, int type) {
        this.type = type;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        // Both branches pass the same captured flags, with the low bit set and updated. Only the
        // target composable differs.
        switch (this.type) {
            case 0:
                GlassDialogComposeKt.LumaQGlassDialogWindowEffect(composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                LoginSections.LoginHeroSection(composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
