/*
 * Handles the settings screen's location switch, the results of its album and location permission
 * requests, and the placement of the permission usage notice, working through fields and helpers
 * of the shared settings activity. Switching location on enables it at once when fine location is
 * granted. Otherwise, when the stored request flag is not 1, it shows the usage notice with
 * PermissionRequestRunnable actions 2 and 3 as its callbacks, and the answer later arrives in
 * onActivityResult. callbackIndex only affects onActivityResult: 0 means the album result, and any
 * other value means the location result.
 */
package app.relight.debug;

import ai.ellalin.lumaq.R;
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;
import ai.ellalin.lumaq.ui.widgets.PermissionUsageNoticeView;

import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.lumaq.support.LumaUtils;
import app.prefs.SharedPrefsCache;

import diagnostics.TraceSpan;

public final class LocationPermissionCallback implements ActivityResultCallback, OnApplyWindowInsetsListener, SwitchListener {
   public final int callbackIndex;
   public final LumaQSettingsActivity activity;

   public LocationPermissionCallback(LumaQSettingsActivity activity, int callbackIndex) {
      this.callbackIndex = callbackIndex;
      this.activity = activity;
   }

   /**
    * Keeps LumaUtils' location flag tied to the real permission: it is set true only when fine
    * location is already granted, and every other path clears it.
    */
   @Override
   public void onChanged(boolean isEnabled) {
      if (!isEnabled) {
         LumaUtils.setLocationEnabled(false);
         LumaQSettingsActivity.onLocationSettingChanged(false);
         return;
      }
      LumaQSettingsActivity activity = this.activity;
      // 0 is PackageManager.PERMISSION_GRANTED.
      if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == 0) {
         LumaUtils.setLocationEnabled(true);
         LumaQSettingsActivity.onLocationSettingChanged(true);
         return;
      }
      LumaUtils.setLocationEnabled(false);
      // A visible notice means a request is already under way, so the switch is reset instead of
      // asking twice.
      if (activity.permissionNotice.visible) {
         activity.updateLocationSwitch();
         LumaQSettingsActivity.onLocationSettingChanged(false);
         return;
      }
      // The permission was already requested once, so point the user to the system settings.
      if (SharedPrefsCache.getInt(0, "ai.lm.cam_view", "location_permission_request_handled") == 1) {
         activity.updateLocationSwitch();
         LumaQSettingsActivity.onLocationSettingChanged(false);
         activity.showPermissionSettingsDialog(R.string.settings_location_permission_title, R.string.settings_location_permission_message);
         return;
      }
      AnalyticsTracker.trackWithParams(AnalyticsEvent.SETTING_PERMISSION_REQUEST_VIEW, AnalyticsTracker.params("permission_type", "location"));
      // Marked pending here and cleared in the location branch of onActivityResult.
      activity.requestingLocation = true;
      PermissionUsageNoticeView noticeView = activity.permissionNoticeView;
      int noticeTitle = R.string.location_permission_usage_notice_title;
      int noticeMessage = R.string.location_permission_usage_notice_message;
      noticeView.titleView.setText(noticeTitle);
      noticeView.bodyView.setText(noticeMessage);
      activity.permissionNotice.show(new PermissionRequestRunnable(activity, 2), new PermissionRequestRunnable(activity, 3));
   }

   /**
    * The result object is ignored for callbackIndex 0; both branches hide the usage notice first.
    */
   @Override
   public void onActivityResult(Object result) {
      LumaQSettingsActivity activity = this.activity;
      switch(this.callbackIndex) {
         case 0: {
            // Album permission result.
            activity.permissionNotice.hide();
            // Pending album state is read into locals and cleared before the span, analytics and
            // callback run, so each pending request is consumed once.
            int requestCode = activity.pendingAlbumRequestCode;
            AlbumPermissionCallback callback = activity.pendingAlbumCallback;
            TraceSpan span = activity.pendingAlbumSpan;
            activity.pendingAlbumRequestCode = 0;
            activity.pendingAlbumCallback = null;
            activity.pendingAlbumSpan = null;
            // The grant is decided by checking the permission again; span and callback may be
            // absent and are null-checked.
            if (LumaQSettingsActivity.hasAlbumPermission(activity)) {
               if (span != null) {
                  span.succeed();
               }
               AnalyticsTracker.trackWithParams(AnalyticsEvent.SETTING_PERMISSION_AGREE_CLICK, AnalyticsTracker.params("permission_type", "album"));
               LumaQSettingsActivity.trackAlbumPermission(requestCode, true);
               LumaQSettingsActivity.applyAlbumPermission(requestCode, true);
            } else {
               if (span != null) {
                  span.fail("permission_denied");
               }
               AnalyticsTracker.trackWithParams(AnalyticsEvent.SETTING_PERMISSION_REJECT_CLICK, AnalyticsTracker.params("permission_type", "album"));
               LumaQSettingsActivity.trackAlbumPermission(requestCode, false);
               LumaQSettingsActivity.applyAlbumPermission(requestCode, false);
               // The stored callback is only called here on denial, with false.
               if (callback != null) {
                  callback.onResult(false);
               }
            }
            return;
         }
         default: {
            // Location permission result.
            Boolean granted = (Boolean)result;
            activity.permissionNotice.hide();
            activity.requestingLocation = false;
            // The result is taken as a Boolean grant flag; true enables location and logs
            // PERMISSION_APP_FOREGROUND_ONLY_CLICK.
            if (granted) {
               LumaUtils.setLocationEnabled(true);
               AnalyticsTracker.track(AnalyticsEvent.PERMISSION_APP_FOREGROUND_ONLY_CLICK);
               LumaQSettingsActivity.onLocationSettingChanged(true);
            } else {
               AnalyticsTracker.trackWithParams(AnalyticsEvent.SETTING_PERMISSION_REJECT_CLICK, AnalyticsTracker.params("permission_type", "location"));
               LumaUtils.setLocationEnabled(false);
               // Only denial resets the switch; a grant leaves it as the user set it.
               activity.updateLocationSwitch();
               LumaQSettingsActivity.onLocationSettingChanged(false);
            }
         }
      }
   }

   // Keeps the permission notice below the top bar and the status bar or cutout.
   @Override
   public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
      LumaQSettingsActivity activity = this.activity;
      Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      Insets cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
      int top = Math.max(systemBars.top, cutout.top);
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)activity.permissionNoticeView.getLayoutParams();
      // The notice sits 56 dp below the top inset; if dpToPx(56) is 168 px and the top inset is 80
      // px, the top margin is 248 px.
      layoutParams.topMargin = activity.dpToPx(56) + top;
      activity.permissionNoticeView.setLayoutParams(layoutParams);
      return windowInsets;
   }
}
