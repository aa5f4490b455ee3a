package com.google.android.material.motion;

import android.window.OnBackInvokedCallback;

import ui.BaseActivity;

/**
 * Type 0 casts handler to MaterialBackHandler and every other type casts it to
 * BaseActivity, so a mismatch throws ClassCastException.
 */
public final class a_2 implements OnBackInvokedCallback {
    public final Object handler;
    public final int type;

    public a_2(Object handlerArg, int typeArg) {
        type = typeArg;
        handler = handlerArg;
    }

    @Override
    public final void onBackInvoked() {
        switch (type) {
            case 0:
                ((MaterialBackHandler) handler).handleBackInvoked();
                break;
            default:
                ((BaseActivity) handler).onBackPressed();
                break;
        }
    }
}
