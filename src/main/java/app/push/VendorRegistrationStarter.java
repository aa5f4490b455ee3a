/*
 * Runnable that checks whether a vendor push token arrived for one attempt; kind 0 runs the check
 * and kind 1 is an 8-second timeout that reports a failed query. Mi and Oppo tokens are read
 * directly and reported at once. Vivo and Honor are queried asynchronously through a
 * VendorTokenCallback, with the timeout posted before the query. Whichever reports first ends the
 * attempt, and the later report is ignored because the attempt is no longer current.
 */
package app.push;

import android.app.Application;

import app.camera.Strings;
import app.util.ThreadPools;
import push.PushServiceHolder;

import com.hihonor.push.sdk.HonorPushClient;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

public final class VendorRegistrationStarter implements Runnable {
    public final int kind;
    public final Application application;
    public final int vendor;
    public final int session;

    public VendorRegistrationStarter(Application application, int vendor, int session, int kind) {
        this.kind = kind;
        this.application = application;
        this.vendor = vendor;
        this.session = session;
    }

    @Override
    public void run() {
        if (this.kind == 0) {
            Application application = this.application;
            int vendor = this.vendor;
            int session = this.session;
            synchronized (VendorPushManager.stateLock) {
                // A stale attempt stops here, before any SDK call.
                if (!VendorPushManager.isSessionCurrent(vendor, session)) return;
            }
            try {
                int channel = Strings.decrementChecked(vendor);
                if (channel == 0) {
                    VendorPushManager.onTokenResult(application, vendor, session, VendorPushManager.isValidToken(MiPushClient.getRegId(application)), false);
                } else if (channel == 1) {
                    VendorPushManager.onTokenResult(application, vendor, session, VendorPushManager.isValidToken(PushServiceHolder.pushService.registerId), false);
                } else if (channel == 2) {
                    ThreadPools.postToMainDelayed(new VendorRegistrationStarter(application, vendor, session, 1), 8000L);
                    PushClient.getInstance(application).getRegId(new VendorTokenCallback(application, vendor, session, 0));
                } else if (channel != 3) {
                    VendorPushManager.onTokenResult(application, vendor, session, false, true);
                } else {
                    ThreadPools.postToMainDelayed(new VendorRegistrationStarter(application, vendor, session, 1), 8000L);
                    HonorPushClient.getInstance().getPushToken(new VendorTokenCallback(application, vendor, session, 1));
                }
            } catch (RuntimeException e) {
                // A throwing SDK call is reported as a failed query, which may trigger a retry.
                VendorPushManager.onTokenResult(application, vendor, session, false, true);
            }
            return;
        } else {
            // Timeout path: a failed query is reported, and the report is ignored if the token
            // callback already answered.
            VendorPushManager.onTokenResult(this.application, this.vendor, this.session, false, true);
            return;
        }
    }
}
