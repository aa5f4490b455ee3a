/*
 * One-time startup check that logs which Umeng SDK parts are present. The verify flag is written
 * as a constant true. The share SDK is detected by trying to load its entry class by name.
 */
package app.relight.debug;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.camera.Strings;
import app.util.Logger;

public abstract class UmengSdkChecker {
    public static boolean initialized;
    /**
     * Unmodifiable, so any attempt to add or remove a key throws UnsupportedOperationException.
     */
    public static final Set SENSITIVE_KEYS = Collections.unmodifiableSet(new HashSet(Arrays.asList("token", "logintoken", "accesstoken", "accesscode", "authorization")));

    public static void initialize() {
        if (initialized) {
            return;
        }
        boolean hasClass = true;
        // The flag is set before the probe, so later calls return at once even if this one fails
        // partway.
        initialized = true;
        StringBuilder sb = new StringBuilder("initialize: uVerifySdk=");
        sb.append(true);
        sb.append(", uShareSdk=");
        try {
            Class.forName("com.umeng.socialize.UMShareAPI");
        } catch (ClassNotFoundException e) {
            Logger.info("UmengAuthManager", "hasClass: missing ".concat("com.umeng.socialize.UMShareAPI"));
            hasClass = false;
        }
        // hasClass is false only when Class.forName threw ClassNotFoundException; that miss was
        // already logged above.
        Strings.logAppendBool(sb, hasClass, "UmengAuthManager");
    }
}
