/*
 * Wraps one of three actions on the OTP login activity as a Kotlin no-argument function, picked by
 * actionIndex at each call: 0 finishes the activity, 1 logs a successful resend-code click and
 * then finishes, and any other index clears the activity's dialog state.
 */
package app.relight.debug;

import ai.ellalin.lumaq.ui.settings.LumaQOtpLoginActivity;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActivityFinishAction implements Function0 {
   public final int actionIndex;
   public final LumaQOtpLoginActivity activity;

   public ActivityFinishAction(LumaQOtpLoginActivity activity, int actionIndex) {
      this.actionIndex = actionIndex;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      switch(this.actionIndex) {
         case 0:
            this.activity.finish();
            return Unit.INSTANCE;
         case 1:
            AnalyticsTracker.trackWithParams(AnalyticsEvent.RESEND_VERIFY_CODE_CLICK, AnalyticsTracker.params("result", "success"));
            this.activity.finish();
            return Unit.INSTANCE;
         // Covers every index but 0 and 1, and the activity stays open.
         default:
            this.activity.dialogState.setValue(null);
            return Unit.INSTANCE;
      }
   }
}
