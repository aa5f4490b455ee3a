/*
 * Captures the arguments of one of five composables so that Compose can call it again when its
 * scope recomposes. invoke receives the Composer and picks the target by kind, casting value and
 * callback to the types that target takes, so the values stored must match the kind. The first two
 * constructors fix kind at 2 and 4; the third takes kind explicitly and is the only way to get
 * kinds 0, 1 or 3.
 */
package app.relight.debug;

import android.net.Uri;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.text.input.TextFieldValue;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Recompose lambda; kind selects which composable is called again.
public final class ComposeActionLambda implements Function2 {
   /**
    * 0 is the problem input, 1 the upload thumbnail, 2 the agreement row and 3 the toggle row; any
    * other value draws the navigation bar.
    */
   public final int kind;
   public final Object value;
   public final boolean flag;
   public final Function callback;
   /**
    * Changed mask of the original call; every branch sets bit 0 on it before passing it through
    * updateChangedFlags.
    */
   public final int changed;

   /**
    * For kind 2 both handlers are Function1, and callback goes to loginAgreementRow before value.
    */
   public ComposeActionLambda(boolean flag, Function1 callback, Function1 value, int changed) {
      this.kind = 2;
      this.flag = flag;
      this.callback = callback;
      this.value = value;
      this.changed = changed;
   }

   public ComposeActionLambda(boolean flag, Function0 value, Function0 callback, int changed) {
      this.kind = 4;
      this.flag = flag;
      this.value = value;
      this.callback = callback;
      this.changed = changed;
   }

   public ComposeActionLambda(Object value, boolean flag, Function callback, int changed, int kind) {
      this.kind = kind;
      this.value = value;
      this.flag = flag;
      this.callback = callback;
      this.changed = changed;
   }

   @Override
   public final Object invoke(Object composer, Object flags) {
      switch (this.kind) {
         case 0:
            FeedbackComposables.ProblemInput((TextFieldValue)this.value, this.flag, (Function1)this.callback, (Composer)composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
            return Unit.INSTANCE;
         case 1:
            FeedbackComposables.UploadThumbnail((Uri)this.value, this.flag, (Function0)this.callback, (Composer)composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
            return Unit.INSTANCE;
         case 2:
            LoginSections.loginAgreementRow(this.flag, (Function1)this.callback, (Function1)this.value, (Composer)composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
            return Unit.INSTANCE;
         case 3:
            MagicSettingsKt.magicToggleRow((String)this.value, this.flag, (Function1)this.callback, (Composer)composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
            return Unit.INSTANCE;
         default:
            RelightDebugComposables.navigationBar(this.flag, (Function0)this.value, (Function0)this.callback, (Composer)composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
            return Unit.INSTANCE;
      }
   }
}
