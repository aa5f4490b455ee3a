/*
 * Restart lambda for five composables that each take one value and a boolean, chosen by variant: 0
 * RequiredTitle, 1 OtpCodeBox, 2 GalleryMaterialThumbnail, 3 UpdateNotes, and any other value
 * ClearCache.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.postcard.AppVersionUpdateContentKt;
import app.postcard.GalleryWidgetsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposeStringLambda implements Function2 {
    public final int variant;
    /**
     * Must be a String for variants 0 to 3 and a CacheBackupStats for any other variant, or the
     * cast in invoke throws.
     */
    public final Object value;
    public final boolean checked;
    public final int flags;

    /**
     * Argument order differs from field order: flags comes first and the value last.
     */
    public ComposeStringLambda(int flags, boolean checked, int variant, Object value) {
        this.variant = variant;
        this.value = value;
        this.checked = checked;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        int variant = this.variant;
        Composer composer = (Composer) composerArg;
        ((Number) changedArg).intValue();
        Object value = this.value;
        // Bit 0 forces the call; e.g. flags 8 becomes 9 before updateChangedFlags.
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
        switch (variant) {
            case 0:
                FeedbackComposables.RequiredTitle((String) value, this.checked, composer, updatedFlags);
                return Unit.INSTANCE;
            case 1:
                LumaQOtpLoginScreenKt.OtpCodeBox((String) value, this.checked, composer, updatedFlags);
                return Unit.INSTANCE;
            case 2:
                GalleryWidgetsKt.GalleryMaterialThumbnail((String) value, this.checked, composer, updatedFlags);
                return Unit.INSTANCE;
            case 3:
                AppVersionUpdateContentKt.UpdateNotes((String) value, this.checked, composer, updatedFlags);
                return Unit.INSTANCE;
            // Variant 4, or any negative or larger number, lands here.
            default:
                ClearCacheComposablesKt.ClearCache((CacheBackupStats) value, this.checked, composer, updatedFlags);
                return Unit.INSTANCE;
        }
    }
}
