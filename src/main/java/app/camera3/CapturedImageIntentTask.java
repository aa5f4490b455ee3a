/*
 * Finishes a share or save request from CapturedImageListActivity by starting the prepared intent,
 * mode 0 through a share chooser and any other mode directly. Each run first checks that the
 * request code is still the current selection action, so a task left from an older request does
 * nothing at all.
 */
package app.camera3;

import ai.ellalin.lumaq.CapturedImageListActivity;
import ai.ellalin.lumaq.R;

import android.content.Intent;

import app.util.Logger;
import app.util.ToastUtils;

public final class CapturedImageIntentTask implements Runnable {
   public final int mode;
   public final CapturedImageListActivity activity;
   public final int requestCode;
   public final Intent intent;

   public CapturedImageIntentTask(CapturedImageListActivity activity, int requestCode, Intent intent, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.requestCode = requestCode;
      this.intent = intent;
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0: {
         CapturedImageListActivity activity = this.activity;
         Intent intent = this.intent;
         int requestCode = this.requestCode;
         if (activity.isSelectionActionCurrent(requestCode)) {
            // Save actions are re-enabled before the launch, so they come back even when the
            // launch throws.
            activity.enableSaveActions();

            try {
               activity.shareWithChooser(intent);
            } catch (Exception shareFailure) {
               Logger.error("CapturedImageListActivity", "openShareChooser failed.", shareFailure);
               int shareFailed = R.string.polaroid_share_failed;
               int backgroundColor = ToastUtils.BACKGROUND_COLOR;
               ToastUtils.showToast(activity, activity.getString(shareFailed), 0);
            }
         }
         return;
      }
      default: {
         CapturedImageListActivity activity = this.activity;
         Intent intent = this.intent;
         int requestCode = this.requestCode;
         if (activity.isSelectionActionCurrent(requestCode)) {
            activity.enableSaveActions();

            try {
               activity.startActivity(intent);
            } catch (Exception saveFailure) {
               Logger.error("CapturedImageListActivity", "saveSelectedRecords: failed to open save target.", saveFailure);
               int saveFailed = R.string.polaroid_edit_save_failed;
               int backgroundColor = ToastUtils.BACKGROUND_COLOR;
               ToastUtils.showToast(activity, activity.getString(saveFailed), 0);
            }
         }
         return;
      }
      }
   }
}
