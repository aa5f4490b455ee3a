// Stand-in for the Aliyun push SDK's CPushMessage: a pass-through push message. No push service
// runs here, so none is ever delivered.
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
}
