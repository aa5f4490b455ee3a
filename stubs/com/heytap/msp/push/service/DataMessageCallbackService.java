// Stand-in for the HeyTap (OPPO) push SDK's DataMessageCallbackService: the service that receives
// data messages from the system push service. No OPPO push service is available here, so it offers
// no binder and handles nothing.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DataMessageCallbackService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
