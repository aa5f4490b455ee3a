/*
 * Connectivity helpers. isCurrentlyOffline reports a lack of a validated internet connection and
 * shows a "no network" toast when so. handleNetworkError recognizes network failures and can show
 * a "check connection" toast. Both show a toast only when isActivityResumed finds a resumed
 * lifecycle-owning Activity behind the context.
 */
package app.ui.common;

import ai.ellalin.lumaq.R;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.album2.CameraUtils;
import app.util.Logger;
import app.util.ToastUtils;

public abstract class NetworkUtils {
    public static boolean isCurrentlyOffline(Context context) {
        try {
            Context app = context.getApplicationContext();
            // The application context is preferred, which avoids holding onto an Activity. If it
            // is null, the given context is used.
            ConnectivityManager systemList = (ConnectivityManager) (app == null ? context : app).getSystemService("connectivity");
            // With no connectivity service the answer is "online", with no toast.
            if (systemList == null) {
                return false;
            }
            Network activeNetwork = systemList.getActiveNetwork();
            // It counts as online only when an active network exists and has both capabilities. A
            // missing network or missing capabilities falls through to the offline path.
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = systemList.getNetworkCapabilities(activeNetwork);
                // 12 = internet capability, 16 = validated capability
                if (capabilities != null && (capabilities.hasCapability(12) && capabilities.hasCapability(16))) {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            // A failed lookup is logged and treated as online, so errors never produce an offline
            // toast.
            Logger.log(5, "NetworkConnectivity", "isCurrentlyOffline: connectivity lookup failed.", e);
            return false;
        }
        boolean showToast = isActivityResumed(context);
        if (showToast) {
            ToastUtils.showToastResource(context, R.string.common_no_network_connection);
        }
        return true;
    }

    public static boolean isActivityResumed(Context context) {
        Activity activity = null;
        // The code walks down the ContextWrapper chain until it reaches an Activity, a context
        // that is not a wrapper, or a wrapper whose base is itself, which would otherwise loop
        // forever.
        while (true) {
            if (!(context instanceof ContextWrapper)) {
                break;
            } else if (context instanceof Activity) {
                activity = (Activity) context;
                break;
            } else {
                Context baseContext = ((ContextWrapper) context).getBaseContext();
                if (baseContext == context) {
                    break;
                }
                context = baseContext;
            }
        }
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        // A finishing or destroyed Activity, or one without a Lifecycle, counts as not resumed, so
        // no toast is shown on it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || !(activity instanceof LifecycleOwner)) {
            return false;
        }
        Lifecycle.State currentState = ((LifecycleOwner) activity).getLifecycle().getCurrentState();
        return currentState.isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Returns true for any network error even when no toast is shown. It returns false for other
     * errors, so callers can fall back to their own handling.
     */
    public static boolean handleNetworkError(Context context, Throwable error, boolean showToast) {
        if (!CameraUtils.isNetworkError(error)) {
            return false;
        }
        if (showToast && isActivityResumed(context)) {
            ToastUtils.showToastResource(context, R.string.common_check_network_connection);
        }
        return true;
    }
}
