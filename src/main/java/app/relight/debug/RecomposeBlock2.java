/*
 * Restart lambda for row and card composables that all take a label and a Function0, chosen by
 * variant: 0 settingsSectionCard, 1 magicNavigationRow, 2 magicActionRow, 3 ActionRow, 4 LinkRow,
 * 5 MenuRow, and any other value infoNavigationRow. Each branch passes the same captured label and
 * content.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RecomposeBlock2 implements Function2 {
    public final int variant;
    public final String label;
    /**
     * Passed through to the chosen composable without being called here.
     */
    public final Function0 content;
    public final int flags;

    public RecomposeBlock2(String label, Function0 content, int flags, int variant) {
        this.variant = variant;
        this.label = label;
        this.content = content;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        int variant = this.variant;
        Composer composer = (Composer) composerArg;
        ((Number) changedArg).intValue();
        // The changed count from Compose is ignored; the stored flags with bit 0 set force the
        // call, e.g. 6 becomes 7.
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
        switch (variant) {
            case 0:
                SettingsCommonKt.settingsSectionCard(this.label, this.content, composer, updatedFlags);
                return Unit.INSTANCE;
            case 1:
                MagicSettingsKt.magicNavigationRow(this.label, this.content, composer, updatedFlags);
                return Unit.INSTANCE;
            case 2:
                MagicSettingsKt.magicActionRow(this.label, this.content, composer, updatedFlags);
                return Unit.INSTANCE;
            case 3:
                ActionRowsKt.ActionRow(this.label, this.content, composer, updatedFlags);
                return Unit.INSTANCE;
            case 4:
                LinkRowsKt.LinkRow(this.label, this.content, composer, updatedFlags);
                return Unit.INSTANCE;
            case 5:
                MenuRowsKt.MenuRow(this.label, this.content, composer, updatedFlags);
                return Unit.INSTANCE;
            // Any variant outside 0 to 5, including negatives, lands here.
            default:
                SandboxBrowserKt.infoNavigationRow(this.label, this.content, composer, updatedFlags);
                return Unit.INSTANCE;
        }
    }
}
