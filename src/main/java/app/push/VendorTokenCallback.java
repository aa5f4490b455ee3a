/*
 * Receives asynchronous token results from the Vivo (kind 0) and Honor (kind 1) SDK listeners and
 * forwards them to VendorPushManager.onTokenResult for its vendor and attempt. Both kinds handle
 * success the same way: a valid token counts as success, and a null or blank token as unavailable.
 * Both failure callbacks report a failed query.
 */
package app.push;

import android.app.Application;

import com.hihonor.push.sdk.HonorPushCallback;
import com.vivo.push.listener.IPushQueryActionListener;

import java.nio.ByteBuffer;

public final class VendorTokenCallback implements IPushQueryActionListener, HonorPushCallback {
    /**
     * Holds the Application passed to the first constructor, which every callback casts back to
     * Application.
     */
    public final Object target;
    public final int vendor;
    public final int session;
    public final int kind;

    public VendorTokenCallback(Application application, int vendor, int session, int kind) {
        this.target = application;
        this.vendor = vendor;
        this.session = session;
        this.kind = kind;
    }

    public VendorTokenCallback(int vendor, String target, double x0, double y0, double x1, double y1,
                               int session, int mode, ByteBuffer buffer) {
        this.kind = 2;
        this.vendor = vendor;
        this.target = target;
        this.session = session;
    }

    /**
     * The result is cast to String.
     */
    @Override
    public void onSuccess(Object result) {
        if (this.kind == 0) {
            String token = (String) result;
            Application application = (Application) this.target;
            boolean valid = VendorPushManager.isValidToken(token);
            VendorPushManager.onTokenResult(application, this.vendor, this.session, valid, false);
            return;
        } else {
            String token = (String) result;
            Application application = (Application) this.target;
            boolean valid = VendorPushManager.isValidToken(token);
            VendorPushManager.onTokenResult(application, this.vendor, this.session, valid, false);
            return;
        }
    }

    /**
     * Both failure callbacks report a failed query, so failRegistration records
     * vendor_token_query_failed.
     */
    @Override
    public void onFail(Object unused) {
        VendorPushManager.onTokenResult((Application) this.target, this.vendor, this.session, false, true);
    }

    @Override
    public void onFailure(int code, String message) {
        VendorPushManager.onTokenResult((Application) this.target, this.vendor, this.session, false, true);
    }
}
