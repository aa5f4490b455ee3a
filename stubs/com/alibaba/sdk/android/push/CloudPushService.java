// Stand-in for the Aliyun push SDK's CloudPushService: the push service's handle. No push service
// runs here, so no device is ever registered.
package com.alibaba.sdk.android.push;

public interface CloudPushService {
    /** The device id that push registration assigned, or null while none has been assigned. */
    String getDeviceId();
}
