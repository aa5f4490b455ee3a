/*
 * Activity lifecycle callbacks that feed page analytics. Creating one of four known activities
 * tracks its page-create event, and the first resume of an activity posts a deferred action on its
 * decor view. On API 34 and later, a screen capture callback is registered when an activity starts
 * and removed when it stops or is destroyed. The last resumed activity is kept in a static weak
 * reference under resumeLock. The per-activity maps have weak keys and are guarded by
 * synchronizing on each map. resolvePageView separately maps an activity to its page_view
 * identifier.
 */
package app.analytics;

import ai.ellalin.lumaq.campaign.LumaQCampaignActivity;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import app.album2.DeferredActionRunnable;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PageTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak, so a destroyed activity is not retained. It is read and written only under resumeLock.
     */
    public static WeakReference<Activity> resumedActivity;
    public static final AtomicBoolean started = new AtomicBoolean(false);
    public static final Object resumeLock = new Object();
    /**
     * Keyed by the activity's simple class name, and unmodifiable after the static block.
     */
    public static final Map<String, AnalyticsEvent> pageNamesByActivity;
    public static final WeakHashMap<Activity, Object> trackedActivities;
    /**
     * Records activities that have already resumed once, so the deferred action is posted only on
     * the first resume until the activity is destroyed.
     */
    public final WeakHashMap<Activity, Boolean> resumedActivities = new WeakHashMap<>();
    /**
     * Holds the callback registered for each started activity so it can be unregistered later.
     * Entries exist only for registrations that succeeded.
     */
    public final WeakHashMap<Activity, Activity.ScreenCaptureCallback> captureCallbacks = new WeakHashMap<>();

    static {
        HashMap<String, AnalyticsEvent> activityEvents = new HashMap<>();
        activityEvents.put("CameraCaptureActivity", AnalyticsEvent.CAMERA_PAGE_CREATE);
        activityEvents.put("CapturedImageListActivity", AnalyticsEvent.SANDBOX_ALBUM_PAGE_CREATE);
        activityEvents.put("PolaroidPhotoPreviewActivity", AnalyticsEvent.PHOTO_DETAIL_PAGE_CREATE);
        activityEvents.put("PolaroidRelightActivity", AnalyticsEvent.RELIGHTING_PAGE_CREATE);
        pageNamesByActivity = Collections.unmodifiableMap(activityEvents);
        trackedActivities = new WeakHashMap<>();
    }

    public static EventIdentifier pageView(String module, String state) {
        // Builds a page_view identifier. For example, pageView("setting", "feedback") is returned
        // for the feedback screen.
        return new EventIdentifier("page_view", module, state);
    }

    public static EventIdentifier resolvePageView(Activity activity) {
        // Campaign activities report their own active track and fall back to the pending one. They
        // return null when they have no analytics state.
        if (activity instanceof LumaQCampaignActivity) {
            analytics.PageTracker state = ((LumaQCampaignActivity) activity).analyticsState;
            if (state != null) {
                var current = state.getActiveTrack();
                return current == null ? state.getPendingTrack() : current;
            }
            return null;
        }
        // Matching uses the simple class name, so a subclass with another name returns null.
        String activityName = activity.getClass().getSimpleName();
        if (activityName.equals("LumaQSmsLoginActivity")) {
            return pageView("login", "verify_code_login");
        }
        if (activityName.equals("PolaroidWatermarkEditActivity")) {
            return pageView("editor", "photo_edit");
        }
        if (activityName.equals("LumaQSettingsActivity")) {
            return pageView("setting", "setting");
        }
        if (activityName.equals("LumaQOtpLoginActivity")) {
            return pageView("login", "verify_code_fill");
        }
        if (activityName.equals("LumaQFeedbackActivity")) {
            return pageView("setting", "feedback");
        }
        if (activityName.equals("LumaQClearCacheBackupActivity")) {
            return pageView("setting", "clear_cache_backup");
        }
        if (activityName.equals("PolaroidPhotoPreviewActivity")) {
            return pageView("sandbox_album", "photo_detail");
        }
        if (activityName.equals("LumaQAboutActivity")) {
            return pageView("setting", "about_lumaq");
        }
        if (activityName.equals("CapturedImageListActivity")) {
            return pageView("sandbox_album", "sandbox_album");
        }
        if (activityName.equals("LumaQLoginActivity")) {
            return pageView("login", "register_login");
        }
        return activityName.equals("CameraCaptureActivity") ? pageView("camera", "camera") : null;
    }


    public void unregisterCapture(Activity activity) {
        // Screen capture callbacks exist only from API 34, so on older devices this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= 34) {
            Activity.ScreenCaptureCallback callback;
            synchronized (this.captureCallbacks) {
                // The entry is removed before unregistering, so a failed unregister still leaves
                // no stale entry behind.
                callback = this.captureCallbacks.remove(activity);
            }
            if (callback == null) {
                return;
            }
            try {
                activity.unregisterScreenCaptureCallback(callback);
            } catch (RuntimeException e) {
                Logger.log(5, "AnalyticsPageTracker", "unregisterScreenCaptureTracking: unregister failed.", e);
            }
            return;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (!AnalyticsTracker.isInitialized()) {
            return;
        }
        // Only the four activity names in pageNamesByActivity produce an event, and all others are
        // ignored.
        AnalyticsEvent pageName = pageNamesByActivity.get(activity.getClass().getSimpleName());
        if (pageName != null) {
            AnalyticsTracker.track(pageName);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (resumeLock) {
            WeakReference<Activity> weakReference = resumedActivity;
            // Cleared only if the reference still points to this activity, so destroying an older
            // activity does not drop a newer resumed one.
            if (weakReference != null && weakReference.get() == activity) {
                resumedActivity = null;
            }
        }
        synchronized (this.resumedActivities) {
            this.resumedActivities.remove(activity);
        }
        synchronized (trackedActivities) {
            trackedActivities.remove(activity);
        }
        // Repeats the cleanup done at stop. When stop already ran, the lookup finds no entry and
        // the call returns early.
        unregisterCapture(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (resumeLock) {
            resumedActivity = new WeakReference<>(activity);
        }
        synchronized (this.resumedActivities) {
            // put returns the previous value, so a repeat resume of the same activity returns here
            // without posting again.
            if (this.resumedActivities.put(activity, Boolean.TRUE) != null) {
                return;
            }
        }
        // Posting to the decor view moves the action onto the UI thread's message queue instead of
        // running it inside the resume callback.
        activity.getWindow().getDecorView().post(new DeferredActionRunnable(this, activity));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (Build.VERSION.SDK_INT >= 34 && AnalyticsTracker.isInitialized()) {
            synchronized (this.captureCallbacks) {
                // Prevents registering twice when an activity is started again without an
                // intervening stop.
                if (this.captureCallbacks.containsKey(activity)) {
                    return;
                }
                ScreenCaptureTracker callback = new ScreenCaptureTracker(this, activity);
                try {
                    // The callback runs on the main executor. It is stored only after registration
                    // succeeds, so a failure is logged and the next start tries again.
                    activity.registerScreenCaptureCallback(activity.getMainExecutor(), callback);
                    this.captureCallbacks.put(activity, callback);
                } catch (RuntimeException e) {
                    Logger.log(5, "AnalyticsPageTracker", "registerScreenCaptureTracking: registration failed.", e);
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        unregisterCapture(activity);
    }
}
