/*
 * Replays one of eight composable calls from a single stored onContinue callback, canProceed flag
 * and dirty mask. Both constructors fill the same four fields. invoke casts its first argument to
 * Composer and ignores the second. Each branch sets the mask's lowest bit and runs it through
 * updateChangedFlags before making its call.
 */
package app.onboarding2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import app.relight.debug.AboutComposables;
import app.relight.debug.ClearCacheComposablesKt;
import app.relight.debug.FeedbackComposables;
import app.relight.debug.SmsLoginScreenKt;

/**
 * One restart callback shared by several composables that take onContinue and canProceed.
 * classId picks which one is called again.
 */
public final class SwitchingContentLambda implements Function2 {
    /**
     * Change mask captured from the original call, replayed with its lowest bit set.
     */
    public final int $$dirty;
    public final boolean $canProceed;
    public final Function0 $onContinue;
    public final int classId;

    /**
     * The two constructors differ only in parameter order, so a call site can pass onContinue and
     * canProceed in whichever order suits it; the stored fields are the same either way.
     */
    public SwitchingContentLambda(Function0 onContinue, boolean canProceed, int dirty, int classId) {
        this.classId = classId;
        this.$onContinue = onContinue;
        this.$canProceed = canProceed;
        this.$$dirty = dirty;
    }

    public SwitchingContentLambda(boolean canProceed, Function0 onContinue, int dirty, int classId) {
        this.classId = classId;
        this.$canProceed = canProceed;
        this.$onContinue = onContinue;
        this.$$dirty = dirty;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int classId = this.classId;
        Composer composer = (Composer) obj;
        // Cases 0 and 6 pass canProceed before onContinue, and every other branch passes
        // onContinue first, matching each target's signature.
        switch (classId) {
            case 0:
                OnboardingImmersiveScreenKt.PrimaryAction(this.$canProceed, this.$onContinue, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$dirty | 1));
                return Unit.INSTANCE;
            case 1:
                AboutComposables.drawHeader(this.$onContinue, this.$canProceed, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$dirty | 1));
                return Unit.INSTANCE;
            case 2:
                AboutComposables.drawNavigationBar(this.$onContinue, this.$canProceed, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$dirty | 1));
                return Unit.INSTANCE;
            case 3:
                AboutComposables.drawRetryRow(this.$onContinue, this.$canProceed, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$dirty | 1));
                return Unit.INSTANCE;
            case 4:
                // Computing the flags before reading canProceed gives the same values as in the
                // other branches; the order has no effect.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$dirty | 1);
                boolean canProceed = this.$canProceed;
                ClearCacheComposablesKt.clearCacheNavigationBar(this.$onContinue, canProceed, composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 5:
                FeedbackComposables.FeedbackNavigationBar(this.$onContinue, this.$canProceed, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$dirty | 1));
                return Unit.INSTANCE;
            case 6:
                FeedbackComposables.UploadPlaceholder(this.$canProceed, this.$onContinue, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$dirty | 1));
                return Unit.INSTANCE;
            // Any classId outside 0 to 6, negative values included, lands here and draws
            // SmsLoginNavigationBar.
            default:
                SmsLoginScreenKt.SmsLoginNavigationBar(this.$onContinue, this.$canProceed, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$dirty | 1));
                return Unit.INSTANCE;
        }
    }
}
