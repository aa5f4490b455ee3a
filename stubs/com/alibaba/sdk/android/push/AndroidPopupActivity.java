// Stand-in for the Aliyun push SDK's AndroidPopupActivity: the screen that a vendor channel's
// notification opens. An intent carrying push data (title, summary, extraMap as a JSON object) is
// handed to onSysNoticeOpened, one whose extras can't be read to onParseFailed, and one carrying
// none to onNotPushData.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (!intent.hasExtra("title") && !intent.hasExtra("summary") && !intent.hasExtra("extraMap")) {
            onNotPushData(intent);
            return;
        }
        Map<String, String> extraMap;
        try {
            extraMap = MessageReceiver.toMap(intent.getStringExtra("extraMap"));
        } catch (JSONException e) {
            onParseFailed(intent);
            return;
        }
        onSysNoticeOpened(intent.getStringExtra("title"), intent.getStringExtra("summary"), extraMap);
    }

    public abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);

    public abstract void onNotPushData(Intent intent);

    public abstract void onParseFailed(Intent intent);
}
