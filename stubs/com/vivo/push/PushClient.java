// Stand-in for the vivo push SDK's PushClient. No vivo push service is available here, so a
// registration id query fails at once, with error -1.
package com.vivo.push;

import android.content.Context;

import com.vivo.push.listener.IPushQueryActionListener;

public final class PushClient {
    private static final PushClient INSTANCE = new PushClient();

    private PushClient() {
    }

    public static PushClient getInstance(Context context) {
        return INSTANCE;
    }

    public void getRegId(IPushQueryActionListener<String, Integer> listener) {
        listener.onFail(-1);
    }
}
