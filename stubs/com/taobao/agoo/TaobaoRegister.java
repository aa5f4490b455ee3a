// Stand-in for the Agoo push channel's TaobaoRegister: reports a push message's tap or dismissal
// to the push server. No push server is reached from here, so nothing is sent.
package com.taobao.agoo;

import android.content.Context;

public final class TaobaoRegister {
    private TaobaoRegister() {
    }

    public static void clickMessage(Context context, String msgId, String extData) {
    }

    public static void dismissMessage(Context context, String msgId, String extData) {
    }
}
