// Stand-in for the ACCS channel's IntentDispatch: delivers a push event intent to the app's
// receiver inside the app.
package com.taobao.accs.dispatch;

import android.content.Context;
import android.content.Intent;

public final class IntentDispatch {
    private IntentDispatch() {
    }

    /** The intent already names the receiver class (className); it is broadcast to it. */
    public static void dispatchIntent(Context context, Intent intent, String className) {
        context.sendBroadcast(intent);
    }
}
