/*
 * Runs one of several about-screen actions, picked by an integer code fixed at construction, as a
 * Kotlin no-argument function. Code 0 returns a policies endpoint value built from the activity.
 * Every other code changes or navigates the activity and returns Unit. The default branch reads
 * and writes the activity's own tap-tracking fields, so the activity and this class share those
 * counters.
 */
package app.relight.debug;

import ai.ellalin.lumaq.ui.settings.LumaQAboutActivity;
import ai.ellalin.lumaq.ui.settings.LumaQMagicActivity;

import ai.ellalin.network.camera.CameraApiEndpoints;

import android.content.Intent;
import android.os.SystemClock;

import app.util.ThreadPools;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AboutScreenAction implements Function0 {
    /**
     * Codes 0 to 3 each have a case; any other value runs the tap counter.
     */
    public final int action;
    public final LumaQAboutActivity activity;

    public AboutScreenAction(LumaQAboutActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit;
        LumaQAboutActivity activity = this.activity;
        switch (this.action) {
            case 0:
                {
                    // This is the only branch whose result is not Unit.
                    return CameraApiEndpoints.aboutLumaQPolicies(CameraApiClients.getEndpointParam(activity));
                }
            case 1:
                {
                    activity.finish();
                    unit = Unit.INSTANCE;
                    break;
                }
            case 2:
                {
                    // Content is hidden before the named background task is queued.
                    activity.setShowContent(false);
                    ThreadPools.executeNamed("lumaq.about.legal", new androidx.media3.exoplayer.audio.i_2(5, activity, true));
                    unit = Unit.INSTANCE;
                    break;
                }
            case 3:
                {
                    activity.getClass();
                    unit = Unit.INSTANCE;
                    break;
                }
            default:
                // Five taps within five seconds open the magic settings screen
                if (activity.suppressed) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    long pressStart = activity.pressStartTime;
                    // The window is measured from the first tap of a run, and pressStartTime 0
                    // means no run is open. Example: taps at 1000, 2000, 3000, 4000 and 5500 ms
                    // reach count 5 (5500 - 1000 = 4500 ≤ 5000). A tap at 6100 instead of 5500
                    // gives 5100, so the count restarts at 1.
                    if (pressStart != 0 && uptimeMillis - pressStart <= 5000) {
                        int pressCount = activity.pressCount + 1;
                        activity.pressCount = pressCount;
                        if (pressCount >= 5) {
                            activity.volumeUpHeld = false;
                            activity.volumeDownHeld = false;
                            activity.longPressPending = false;
                            // Clearing suppressed means later taps are ignored until it is set
                            // true again.
                            activity.suppressed = false;
                            activity.mainHandler.removeCallbacks(activity.dismissRunnable);
                            activity.pressStartTime = 0L;
                            activity.pressCount = 0;
                            activity.startActivity(new Intent(activity, (Class<?>) LumaQMagicActivity.class));
                        }
                    } else {
                        activity.pressStartTime = uptimeMillis;
                        activity.pressCount = 1;
                    }
                }
                unit = Unit.INSTANCE;
                break;
        }
        return unit;
    }
}
