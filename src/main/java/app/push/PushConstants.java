/*
 * Push constants: flags default to 0, and the device-sync retry window is 30 days, 2,592,000,000
 * ms.
 */
package app.push;

import java.util.concurrent.TimeUnit;

public abstract class PushConstants {

    public static final int defaultFlags;

    public static final long deviceSyncRetryWindowMillis;

    static {
        defaultFlags = 0;
        deviceSyncRetryWindowMillis = TimeUnit.DAYS.toMillis(30L);
    }
}
