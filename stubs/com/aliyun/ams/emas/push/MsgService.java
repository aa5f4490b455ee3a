// Stand-in for the Aliyun EMAS push SDK's MsgService: the service that a push notification's tap
// or dismissal is sent to. No push service runs here, so it handles nothing and stops.
package com.aliyun.ams.emas.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MsgService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
