// Stand-in for the Aliyun push SDK's AndroidPopupActivity: the screen that a vendor channel's
// notification opens. No vendor push SDK runs here, so an intent never carries push data it could
// parse, and onNotPushData is answered.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNotPushData(getIntent());
    }

    public abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);

    public abstract void onNotPushData(Intent intent);

    public abstract void onParseFailed(Intent intent);
}
