// Stand-in for the HeyTap (OPPO) push SDK's EnhancedDataMessageService: the service that receives
// enhanced data messages from the system push service. No OPPO push service is available here, so
// it offers no binder and handles nothing.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EnhancedDataMessageService extends Service {
    /** The text that the service's callback binder answers with; nothing sets it here. */
    public String a_6;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
