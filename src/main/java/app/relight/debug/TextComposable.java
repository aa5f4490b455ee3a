/*
 * Captures a text argument so Compose can call one of two single-text composables again on
 * recomposition: kind 0 draws a debug section title, and any other kind draws an install identity
 * card.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TextComposable implements Function2 {
   public final int kind;
   public final String text;
   /**
    * Changed mask of the original call; invoke sets bit 0 on it before passing it through
    * updateChangedFlags.
    */
   public final int changed;

   public TextComposable(String text, int changed, int kind) {
      this.kind = kind;
      this.text = text;
      this.changed = changed;
   }

   @Override
   public final Object invoke(Object composer, Object flags) {
      switch(this.kind) {
         case 0:
            SandboxBrowserKt.DebugSectionTitle(this.text, (Composer)composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
            return Unit.INSTANCE;
         default:
            ABTestDebugKt.InstallIdentityCard(this.text, (Composer)composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
            return Unit.INSTANCE;
      }
   }
}
