// Stand-in for the Aliyun push SDK's NotificationConfigure: lets the app adjust a push
// notification while it is built.
package com.alibaba.sdk.android.push.notification;

import android.app.Notification;

import androidx.core.app.NotificationCompat;

public interface NotificationConfigure {
    void configBuilder(NotificationCompat.Builder builder, PushData pushData);

    void configBuilder(Notification.Builder builder, PushData pushData);

    void configNotification(Notification notification, PushData pushData);
}
