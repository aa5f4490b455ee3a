/*
 * Push SDK callback receiver whose only active behaviour is to let notifications be shown and to
 * supply the app's notification-builder configuration. The notification, removal, in-app receipt
 * and pass-through message callbacks all have empty bodies, so those events have no effect in this
 * class.
 */
package ai.ellalin.lumaq.push;

import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.notification.NotificationConfigure;

import app.push.LumaQNotificationConfigurer;

import java.util.Map;

public final class LumaQPushMessageReceiver extends MessageReceiver {
    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
    }

    @Override
    public void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
    }

    @Override
    public void onNotificationReceivedInApp(
            Context context,
            String title,
            String summary,
            Map<String, String> extraMap,
            int openType,
            String openActivity,
            String openUrl
    ) {
    }

    @Override
    public void onNotificationRemoved(Context context, String messageId) {
    }

    /**
     * Returns true on every call without reading extraMap, so a null or empty map gets the same
     * answer as a full one.
     */
    @Override
    public boolean showNotificationNow(Context context, Map<String, String> extraMap) {
        return true;
    }

    /**
     * Creates a new configurer object on each call; none is cached on the receiver.
     */
    @Override
    public NotificationConfigure hookNotificationBuild() {
        return new LumaQNotificationConfigurer();
    }

    @Override
    public void onMessage(Context context, CPushMessage message) {
    }
}
