package com.vivo.push.util;

import app.util.Logger;

/** Error log lines of the push helpers. */
public final class t_2 {
    private t_2() {
    }

    public static void a(String tag, String message) {
        Logger.error(tag, message);
    }
}
