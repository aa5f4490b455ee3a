// Stand-in for the Aliyun push SDK's CloudPushService: the push service's handle. register gives
// this device its push device id and answers the callback.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    /** The device id that push registration assigned, or null while none has been assigned. */
    String getDeviceId();

    /** Registers this device with the push service and answers callback with the outcome. */
    void register(Context context, CommonCallback callback);
}
