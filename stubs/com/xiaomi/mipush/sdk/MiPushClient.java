// Stand-in for the Xiaomi push SDK's MiPushClient. No Xiaomi push service is available here, so
// the app is never registered.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {
    private MiPushClient() {
    }

    /** The registration id, or null while the app is not registered. */
    public static String getRegId(Context context) {
        return null;
    }
}
