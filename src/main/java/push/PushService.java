package push;

import android.content.Context;
import android.content.pm.PackageManager;

import callback.PushCallback;

/**
 * The HeyTap (OPPO) push channel's client state: the callback that hears command results and the
 * register id the channel returned. Push works only where the system push service is installed.
 */
public final class PushService {
    public volatile PushCallback pushCallback;
    public volatile String registerId;
    public Context context;

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isPushSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String name : new String[]{"com.heytap.mcs", "com.coloros.mcs"}) {
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }
}
