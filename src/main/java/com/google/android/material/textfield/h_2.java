package com.google.android.material.textfield;

import android.view.Window;

/** Android 10 window calls, kept apart so callers can check the API level first. */
public final class h_2 {
    private h_2() {
    }

    /** Stops the system from tinting the transparent navigation bar for contrast. */
    public static void v(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    /** Stops the system from tinting the transparent status bar for contrast. */
    public static void B(Window window) {
        window.setStatusBarContrastEnforced(false);
    }
}
