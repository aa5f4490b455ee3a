/*
 * Screen capture callback bound to one activity. It records a screenshot event with that
 * activity's page name and a success result.
 */
package app.analytics;

import android.app.Activity;

public final class ScreenCaptureTracker implements Activity.ScreenCaptureCallback {
    public final Activity activity;

    public ScreenCaptureTracker(PageTracker tracker, Activity hostActivity) {
        super();
        this.activity = hostActivity;
    }

    @Override
    public final void onScreenCaptured() {
        Activity activity = this.activity;
        // The names match the state values used by PageTracker.resolvePageView; for example,
        // LumaQAboutActivity maps to about_lumaq.
        String simpleName = activity.getClass().getSimpleName();
        String pageName;
        if (simpleName.equals("LumaQSmsLoginActivity")) {
            pageName = "verify_code_login";
        } else if (simpleName.equals("PolaroidWatermarkEditActivity")) {
            pageName = "photo_edit";
        } else if (simpleName.equals("LumaQSettingsActivity")) {
            pageName = "setting";
        } else if (simpleName.equals("LumaQOtpLoginActivity")) {
            pageName = "verify_code_fill";
        } else if (simpleName.equals("LumaQFeedbackActivity")) {
            pageName = "feedback";
        } else if (simpleName.equals("LumaQClearCacheBackupActivity")) {
            pageName = "clear_cache_backup";
        } else if (simpleName.equals("PolaroidPhotoPreviewActivity")) {
            pageName = "photo_detail";
        } else if (simpleName.equals("LumaQAboutActivity")) {
            pageName = "about_lumaq";
        } else if (simpleName.equals("CapturedImageListActivity")) {
            pageName = "sandbox_album";
        } else if (simpleName.equals("LumaQLoginActivity")) {
            pageName = "register_login";
        } else if (simpleName.equals("CameraCaptureActivity")) {
            pageName = "camera";
        } else {
            // Activities not listed above report their simple class name as the page name.
            pageName = activity.getClass().getSimpleName();
        }
        AnalyticsTracker.trackWithAttributes(AnalyticsEvent.SCREENSHOT_TAKE_RESULT,
                AnalyticsTracker.attributesOf("page_name", pageName, "result", "success"));
    }
}
