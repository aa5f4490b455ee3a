// Stand-in for the Aliyun push SDK's MessageReceiver: the app's receiver of push events. It turns
// the notification opened/removed broadcasts into their callbacks, and handles the receive action:
// an intent with a summary is a notification (title, summary, extraMap as a JSON object) that is
// built through hookNotificationBuild and posted when showNotificationNow allows it; any other is a
// plain message handed to onMessage.
package com.alibaba.sdk.android.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.notification.NotificationConfigure;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MessageReceiver extends BroadcastReceiver {
    private static final AtomicInteger NOTIFICATION_IDS = new AtomicInteger();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.alibaba.push2.action.NOTIFICATION_OPENED".equals(action)) {
            onNotificationOpened(context, intent.getStringExtra("title"), intent.getStringExtra("summary"),
                    intent.getStringExtra("extraMap"));
        } else if ("com.alibaba.push2.action.NOTIFICATION_REMOVED".equals(action)) {
            onNotificationRemoved(context, intent.getStringExtra("messageId"));
        } else if ("com.alibaba.sdk.android.push.RECEIVE".equals(action)) {
            if (!intent.hasExtra("summary")) {
                onMessage(context, new CPushMessage());
                return;
            }
            String title = intent.getStringExtra("title");
            String summary = intent.getStringExtra("summary");
            Map<String, String> extraMap;
            try {
                extraMap = toMap(intent.getStringExtra("extraMap"));
            } catch (JSONException e) {
                // Extras that are not a JSON object are dropped; the notification still shows.
                extraMap = new HashMap<>();
            }
            if (!showNotificationNow(context, extraMap)) {
                return;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannel.DEFAULT_CHANNEL_ID)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(title)
                    .setContentText(summary)
                    .setAutoCancel(true);
            NotificationConfigure configure = hookNotificationBuild();
            if (configure != null) {
                configure.configBuilder(builder, null);
            }
            Notification notification = builder.build();
            if (configure != null) {
                configure.configNotification(notification, null);
            }
            context.getSystemService(NotificationManager.class).notify(NOTIFICATION_IDS.incrementAndGet(), notification);
            onNotification(context, title, summary, extraMap);
        }
    }

    /** A push message's extras, sent as a JSON object; none when null. */
    static Map<String, String> toMap(String json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        }
        return map;
    }

    public abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    public abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    public abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

    public abstract void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl);

    public abstract void onNotificationRemoved(Context context, String messageId);

    public abstract boolean showNotificationNow(Context context, Map<String, String> extraMap);

    public abstract NotificationConfigure hookNotificationBuild();

    public abstract void onMessage(Context context, CPushMessage message);
}
