// Stand-in for the Aliyun push SDK's OppoRegister: starts the OPPO push channel. No OPPO push
// service is available here, so the channel never starts.
package com.alibaba.sdk.android.push.register;

import android.app.Application;

public final class OppoRegister {
    private OppoRegister() {
    }

    /** Returns whether the channel started. */
    public static boolean register(Application application, String appKey, String appSecret) {
        return false;
    }
}
