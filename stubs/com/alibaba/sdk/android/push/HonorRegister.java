// Stand-in for the Aliyun push SDK's HonorRegister: starts the HONOR push channel. No HONOR push
// service is available here, so the channel never starts.
package com.alibaba.sdk.android.push;

import android.app.Application;

public final class HonorRegister {
    private HonorRegister() {
    }

    /** Returns whether the channel started. */
    public static boolean register(Application application) {
        return false;
    }
}
