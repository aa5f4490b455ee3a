// Stand-in for the Aliyun push SDK's PushData: the data of a notification being built. No push
// service runs here, so none is ever built.
package com.alibaba.sdk.android.push.notification;

public class PushData {
}
