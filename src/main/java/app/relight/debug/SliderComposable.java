/*
 * Captures the arguments of one of two OTP login screen composables so Compose can call it again
 * on recomposition. Both targets take the same click handler, elevation and modifier, so one
 * holder serves them, told apart by kind.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class SliderComposable implements Function2 {
   public final int kind;
   public final Function0 onClick;
   public final float elevation;
   public final Modifier modifier;
   /**
    * Changed mask of the original call; bit 0 is set on it when the call is replayed.
    */
   public final int changed;

   public SliderComposable(Function0 onClick, float elevation, Modifier modifier, int changed, int kind) {
      this.kind = kind;
      this.onClick = onClick;
      this.elevation = elevation;
      this.modifier = modifier;
      this.changed = changed;
   }

   @Override
   public final Object invoke(Object composer, Object flags) {
      // 0 redraws the navigation bar, and any other kind redraws the circle button.
      switch(this.kind) {
         case 0:
            LumaQOtpLoginScreenKt.OtpNavigationBar(this.onClick, this.elevation, this.modifier, (Composer)composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
            return Unit.INSTANCE;
         default:
            LumaQOtpLoginScreenKt.OtpCircleButton(this.onClick, this.elevation, this.modifier, (Composer)composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
            return Unit.INSTANCE;
      }
   }
}
