/*
 * Captures two flags and two callbacks once, and each time the composer invokes it, forwards them
 * unchanged to AppVersionUpdateContentKt.UpdateActions.
 */
package app.postcard;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/*
 * Composable content lambda that renders the update actions of the update group.
 */
public final class AppVersionUpdateLambda implements Function2 {
   public final boolean showContent;
   public final boolean enabled;
   public final Function0 onDismiss;
   public final Function0 onConfirm;

   public AppVersionUpdateLambda(boolean showContent, boolean enabled, Function0 onDismiss, Function0 onConfirm) {
      this.showContent = showContent;
      this.enabled = enabled;
      this.onDismiss = onDismiss;
      this.onConfirm = onConfirm;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      int changed = (Integer)changedArg;
      // The low two bits of changed equal 2 only when the inputs are known unchanged; then
      // shouldExecute may refuse and the whole group is skipped, otherwise the body runs.
      if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         // Start and end tracing are guarded by the same check so every start gets a matching end.
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(2081960071, changed, -1, "ai.ellalin.lumaq.ui.widgets.UpdateGroup.<anonymous>.<anonymous>.<anonymous> (AppVersionUpdateContent.kt:208)");
         }

         // Passing 0 as the changed mask gives UpdateActions no prior knowledge of which arguments
         // changed.
         AppVersionUpdateContentKt.UpdateActions(this.showContent, this.enabled, this.onDismiss, this.onConfirm, composer, 0);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         // Keeps the content emitted last time when the body is not re-run.
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }
}
