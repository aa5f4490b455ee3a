/*
 * Captures the arguments of one FeedbackComposables.SubmitButton call so Compose can run it again
 * when its scope recomposes, passing the stored flags, modifier and click handler unchanged.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class SettingsRowComposable implements Function2 {
   public final boolean enabled;
   public final boolean checked;
   public final Modifier modifier;
   public final boolean visible;
   public final Function0 onClick;
   public final int changed;

   public SettingsRowComposable(boolean enabled, boolean checked, Modifier modifier, boolean visible, Function0 onClick, int changed) {
      this.enabled = enabled;
      this.checked = checked;
      this.modifier = modifier;
      this.visible = visible;
      this.onClick = onClick;
      this.changed = changed;
   }

   @Override
   public final Object invoke(Object composer, Object flags) {
      // The caller's changed mask gets bit 0 set and goes through updateChangedFlags before the
      // call; the Composer is the first invoke argument.
      FeedbackComposables.SubmitButton(this.enabled, this.checked, this.modifier, this.visible, this.onClick, (Composer)composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
      return Unit.INSTANCE;
   }
}
