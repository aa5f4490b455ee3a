/*
 * Captures the arguments of one FeedbackComposables.SingleLineInput call (the current text value,
 * singleLine flag, change handler, label and trailing content) so Compose can run it again when
 * its scope recomposes.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.text.input.TextFieldValue;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TextFieldComposable implements Function2 {
   public final TextFieldValue textFieldValue;
   public final boolean singleLine;
   public final Function1 onValueChange;
   public final String label;
   public final Function1 trailingContent;
   public final int changed;

   public TextFieldComposable(TextFieldValue textFieldValue, boolean singleLine, Function1 onValueChange, String label, Function1 trailingContent, int changed) {
      this.textFieldValue = textFieldValue;
      this.singleLine = singleLine;
      this.onValueChange = onValueChange;
      this.label = label;
      this.trailingContent = trailingContent;
      this.changed = changed;
   }

   @Override
   public final Object invoke(Object composer, Object flags) {
      // Replays the call with the stored values; only bit 0 of the changed mask is added, through
      // updateChangedFlags.
      FeedbackComposables.SingleLineInput(this.textFieldValue, this.singleLine, this.onValueChange, this.label, this.trailingContent, (Composer)composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
      return Unit.INSTANCE;
   }
}
