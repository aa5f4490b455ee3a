// Stand-in for the Aliyun push SDK's VivoRegister: starts the vivo push channel. No vivo push
// service is available here, so the channel never starts.
package com.alibaba.sdk.android.push.register;

import android.app.Application;

public final class VivoRegister {
    private VivoRegister() {
    }

    /** Returns whether the channel started. */
    public static boolean register(Application application) {
        return false;
    }
}
