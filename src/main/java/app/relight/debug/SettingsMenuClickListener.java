/*
 * Routes clicks on the settings screen's entries by an actionIndex fixed at construction, so one
 * listener class serves every row. Most cases log an analytics event and start another activity.
 * Case 2 finishes the screen, 6 and 7 open the activity's account confirm dialog, and 0 builds the
 * keep-original-info dialog in code from the activity's strings, dimensions and colours. Any index
 * outside 0 to 7 is the profile entry, whose target depends on CameraApiClients.isLoggedIn.
 */
package app.relight.debug;

import ai.ellalin.lumaq.R;
import ai.ellalin.lumaq.PolaroidRecentlyDeletedActivity;
import ai.ellalin.lumaq.ui.settings.LumaQAboutActivity;
import ai.ellalin.lumaq.ui.settings.LumaQClearCacheBackupActivity;
import ai.ellalin.lumaq.ui.settings.LumaQFeedbackActivity;
import ai.ellalin.lumaq.ui.settings.LumaQGuestSettingsActivity;
import ai.ellalin.lumaq.ui.settings.LumaQLoginActivity;
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.imaging.ImageUtils;

public final class SettingsMenuClickListener implements View.OnClickListener {
   public final int actionIndex;
   public final LumaQSettingsActivity activity;

   public SettingsMenuClickListener(LumaQSettingsActivity activity, int actionIndex) {
      this.actionIndex = actionIndex;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      LumaQSettingsActivity activity = this.activity;
      switch(this.actionIndex) {
         case 0: {
            // Builds and shows the "keep original info" dialog.
            AnalyticsTracker.track(AnalyticsEvent.KEEP_ORIGINAL_INFO_CLICK);
            // Two events are logged, the click and the dialog view, before the dialog is built.
            AnalyticsTracker.track(AnalyticsEvent.KEEP_ORIGINAL_INFO_VIEW);
            String title = activity.getString(R.string.settings_keep_original_info_title);
            String message = activity.getString(R.string.settings_keep_original_info_message);
            String confirm = activity.getString(R.string.settings_keep_original_info_confirm);
            Dialog dialog = new Dialog(activity);
            // Feature 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView
            // below.
            dialog.requestWindowFeature(1);
            LinearLayout layout = new LinearLayout(activity);
            // 1 is LinearLayout.VERTICAL, stacking title, message and button from top to bottom.
            layout.setOrientation(1);
            layout.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.settings_keep_original_dialog_horizontal_padding),
                  activity.getResources().getDimensionPixelSize(R.dimen.settings_keep_original_dialog_top_padding),
                  activity.getResources().getDimensionPixelSize(R.dimen.settings_keep_original_dialog_horizontal_padding),
                  activity.getResources().getDimensionPixelSize(R.dimen.settings_keep_original_dialog_bottom_padding));
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextColor(ContextCompat.getColor(activity, R.color.settings_primary_text));
            activity.applyTextSize(titleView, R.dimen.settings_keep_original_dialog_text_size);
            // Style 0 is Typeface.NORMAL; the medium weight comes from the family name.
            titleView.setTypeface(Typeface.create("sans-serif-medium", 0));
            // 17 is Gravity.CENTER: CENTER_HORIZONTAL 1 plus CENTER_VERTICAL 16.
            titleView.setGravity(17);
            titleView.setIncludeFontPadding(false);
            // -1 is MATCH_PARENT; the height comes from the title-height dimension, not from the
            // text.
            layout.addView(titleView, new LinearLayout.LayoutParams(-1,
                  activity.getResources().getDimensionPixelSize(R.dimen.settings_keep_original_dialog_title_height)));
            TextView messageView = new TextView(activity);
            messageView.setText(message);
            messageView.setTextColor(ContextCompat.getColor(activity, R.color.settings_primary_text));
            // Uses the same colour as the title, dimmed to 78% opacity to set the message apart.
            messageView.setAlpha(0.78F);
            activity.applyTextSize(messageView, R.dimen.settings_keep_original_dialog_text_size);
            messageView.setGravity(17);
            // Adds 2 dp between lines while keeping the 1.0 multiplier.
            messageView.setLineSpacing(activity.dpToPx(2), 1.0F);
            // -1 by -2 gives full width and a height that wraps the text, so long messages make
            // the dialog taller.
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(-1, -2);
            messageParams.topMargin = activity.dpToPx(8);
            messageParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.settings_keep_original_dialog_message_horizontal_inset);
            messageParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.settings_keep_original_dialog_message_horizontal_inset);
            layout.addView(messageView, messageParams);
            // After creation, applyTextSize gives the button the same size dimension as the title
            // and message.
            TextView confirmView = activity.createDialogButton(confirm, true);
            activity.applyTextSize(confirmView, R.dimen.settings_keep_original_dialog_text_size);
            // The confirm button is the dialog's only control and carries
            // DismissDialogClickListener.
            confirmView.setOnClickListener(new DismissDialogClickListener(activity, dialog));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, activity.dpToPx(48));
            buttonParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.settings_keep_original_dialog_button_top_margin);
            layout.addView(confirmView, buttonParams);
            dialog.setContentView(ImageUtils.wrapDialogContent(activity, layout));
            // Width is the smaller of the screen width less 48 dp and the dialog-width dimension:
            // with a 1080 px screen, dpToPx(48) at 144 and the dimension at 960, the dialog is 936
            // px wide.
            ImageUtils.setDialogWidth(dialog, Math.min(activity.getResources().getDisplayMetrics().widthPixels - activity.dpToPx(48),
                  activity.getResources().getDimensionPixelSize(R.dimen.settings_keep_original_dialog_width)));
            dialog.show();
            return;
         }
         // Among cases 1 to 5, only 1 and 2 log no analytics event.
         case 1:
            activity.startActivity(new Intent(activity, PolaroidRecentlyDeletedActivity.class));
            return;
         case 2:
            activity.finish();
            return;
         case 3:
            AnalyticsTracker.track(AnalyticsEvent.FEEDBACK_ENTRY_CLICK);
            activity.startActivity(new Intent(activity, LumaQFeedbackActivity.class));
            return;
         case 4:
            AnalyticsTracker.track(AnalyticsEvent.ABOUT_LUMAQ_CLICK);
            activity.startActivity(new Intent(activity, LumaQAboutActivity.class));
            return;
         case 5:
            AnalyticsTracker.track(AnalyticsEvent.CLEAR_CACHE_BACKUP_CLICK);
            activity.startActivity(new Intent(activity, LumaQClearCacheBackupActivity.class));
            return;
         case 6:
            AnalyticsTracker.track(AnalyticsEvent.DELETE_ACCOUNT_ENTRY_CLICK);
            // Account deletion passes a message and true; logout below passes no message and
            // false.
            activity.showAccountConfirmDialog(activity.getString(R.string.settings_cancel_account_confirm_title),
                  activity.getString(R.string.settings_cancel_account_confirm_message), true);
            return;
         case 7:
            AnalyticsTracker.track(AnalyticsEvent.LOGOUT_ENTRY_CLICK);
            activity.showAccountConfirmDialog(activity.getString(R.string.settings_logout_confirm_title), null, false);
            return;
         default:
            AnalyticsTracker.track(AnalyticsEvent.PROFILE_ENTRY_CLICK);
            // Logged-in users go to guest settings, and others go to login.
            if (CameraApiClients.isLoggedIn()) {
               activity.startActivity(new Intent(activity, LumaQGuestSettingsActivity.class));
            } else {
               activity.startActivity(new Intent(activity, LumaQLoginActivity.class));
            }
      }
   }
}
