// Stand-in for the Aliyun push SDK's MiPushRegister: starts the Xiaomi push channel. No Xiaomi push
// service is available here, so the channel never starts.
package com.alibaba.sdk.android.push.register;

import android.app.Application;

public final class MiPushRegister {
    private MiPushRegister() {
    }

    /** Returns whether the channel started. */
    public static boolean register(Application application, String appId, String appKey) {
        return false;
    }
}
