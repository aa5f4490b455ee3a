// Stand-in for the Aliyun push SDK's PushServiceFactory. No push server is reached from here: once
// init has run, the service it hands out registers this device under an id made once on the device
// and kept in the stand-in's own preferences, and answers the callback with it.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public final class PushServiceFactory {
    private static volatile boolean initialized;
    private static volatile String deviceId;

    private static final CloudPushService SERVICE = new CloudPushService() {
        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public void register(Context context, CommonCallback callback) {
            if (!initialized) {
                callback.onFailed("not_initialized", "PushServiceFactory.init was not called");
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences("alibaba_push_stand_in", Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", id).apply();
            }
            deviceId = id;
            callback.onSuccess(id);
        }
    };

    private PushServiceFactory() {
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
