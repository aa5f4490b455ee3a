/*
 * Restart lambda for two sandbox browser composables that both take a file and an action: variant
 * 0 recomposes SandboxFilePreview and any other variant recomposes SandboxEntryRow, each with the
 * same captured file and action.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class FileComposeLambda implements Function2 {
    public final int variant;
    public final File file;
    public final Function0 action;
    public final int flags;

    public FileComposeLambda(File file, Function0 action, int flags, int variant) {
        this.variant = variant;
        this.file = file;
        this.action = action;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        int variant = this.variant;
        Composer composer = (Composer) composerArg;
        ((Number) changedArg).intValue();
        // The incoming changed count is ignored; only the stored flags, with bit 0 set to force
        // the call, reach the composable.
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
        switch (variant) {
            case 0:
                SandboxBrowserKt.SandboxFilePreview(this.file, this.action, composer, updatedFlags);
                return Unit.INSTANCE;
            default:
                SandboxBrowserKt.SandboxEntryRow(this.file, this.action, composer, updatedFlags);
                return Unit.INSTANCE;
        }
    }
}
