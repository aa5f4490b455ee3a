/*
 * Restart lambda for ClearCacheComposablesKt.cacheSection. It keeps every argument of one call
 * (title, time, subtitle, progress, two booleans and the click callback) and replays them when
 * Compose invokes it with a Composer and an Integer.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ContentComposeAction implements Function2 {
    public final String title;
    public final long timestampMillis;
    public final String subtitle;
    public final float progress;
    public final boolean enabled;
    public final boolean checked;
    public final Function0 onClick;
    public final int changeFlags;

    public ContentComposeAction(String title, long timestampMillis, String subtitle, float progress, boolean enabled, boolean checked, Function0 onClick, int changeFlags) {
        this.title = title;
        this.timestampMillis = timestampMillis;
        this.subtitle = subtitle;
        this.progress = progress;
        this.enabled = enabled;
        this.checked = checked;
        this.onClick = onClick;
        this.changeFlags = changeFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The unboxed Integer is never read again; only the captured changeFlags shape the flags
        // passed on.
        int intValue = ((Integer) obj2).intValue();
        // Setting the low force bit before conversion makes the replayed section recompose instead
        // of being skipped as unchanged.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changeFlags | 1);
        ClearCacheComposablesKt.cacheSection(this.title, this.timestampMillis, this.subtitle, this.progress, this.enabled, this.checked, this.onClick, (Composer) obj, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
