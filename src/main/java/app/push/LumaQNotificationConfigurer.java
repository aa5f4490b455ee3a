/*
 * Customises push notifications by raising their priority to high and putting them on the
 * "lumaq_alerts_v2" channel, for both the AndroidX compat builder and the platform builder;
 * configNotification leaves the built notification unchanged.
 */
package app.push;

import android.app.Notification;

import androidx.core.app.NotificationCompat;

import com.alibaba.sdk.android.push.notification.NotificationConfigure;
import com.alibaba.sdk.android.push.notification.PushData;

public final class LumaQNotificationConfigurer implements NotificationConfigure {
    @Override
    public void configBuilder(final NotificationCompat.Builder builder, final PushData pushData) {
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setChannelId("lumaq_alerts_v2");
    }

    @Override
    public void configNotification(final Notification notification, final PushData pushData) {
    }

    @Override
    public void configBuilder(final Notification.Builder builder, final PushData pushData) {
        // Priority only affects devices before Android 8; from Android 8 on, the importance of the
        // named channel decides instead.
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setChannelId("lumaq_alerts_v2");
    }
}
