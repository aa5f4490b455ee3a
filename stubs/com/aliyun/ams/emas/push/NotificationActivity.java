// Stand-in for the Aliyun EMAS push SDK's NotificationActivity: the screen that a push
// notification's tap opens on newer Android versions. No push service runs here, so it handles
// nothing and closes.
package com.aliyun.ams.emas.push;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
