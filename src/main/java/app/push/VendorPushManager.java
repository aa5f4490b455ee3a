/*
 * Drives registration with one maker's push channel, chosen from the device brand or manufacturer.
 * It allows up to 3 attempts per run and backs off for 5 minutes after the last one fails.
 * selectVendorChannel picks the vendor, claims the shared state and opens a trace span.
 * startVendorChannel numbers each attempt, calls the maker's register method and schedules a token
 * check 12 s later. Results come back through onTokenResult, which ends the span on success or
 * passes the failure to failRegistration, which retries or gives up. stateLock guards the shared
 * fields, and isSessionCurrent drops results from stale attempts.
 */
package app.push;

import ai.ellalin.lumaq.diagnostics.TaggedRunnable;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.RelightMaterialQnnRunner;
import app.camera.Strings;
import app.util.ThreadPools;

import com.alibaba.sdk.android.push.HonorRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;
import diagnostics.TraceSpan;
import diagnostics.Tracer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class VendorPushManager {

    @NonNull public static final AbTestEvent vendorEvent;
    @NonNull public static final Object stateLock = new Object();
    /**
     * Starts at 5, the code meaning no vendor.
     */
    public static int activeVendor;
    /**
     * vendorStarted: a run is in progress. vendorDone: a token was obtained, which blocks any
     * later run in this process. vendorPending: the current attempt still awaits its result; it is
     * cleared when that result is handled, so a second result for the same attempt is ignored.
     */
    public static boolean vendorStarted;
    public static boolean vendorDone;
    public static boolean vendorPending;
    /**
     * Attempt number within a run, 1 to 3, which also serves as the session id checked by
     * isSessionCurrent.
     */
    public static int retryCount;
    /**
     * elapsedRealtime before which selectVendorChannel will not start a run; set to 5 minutes
     * after a final failure.
     */
    public static long retryAfter;
    /**
     * Span for the whole run, ended once by succeed or fail and then cleared.
     */
    @Nullable public static TraceSpan pendingSession;

    static {
        RelightMaterialQnnRunner spec =
                new RelightMaterialQnnRunner("platform.push", "verify_vendor_channel");
        spec.putAttribute("vendor", TraceAttributes.allowedValues(
                new HashSet<>(Arrays.asList("honor", "xiaomi", "oppo", "vivo"))));
        spec.addErrorCode("vendor_channel_start_rejected");
        spec.addErrorCode("vendor_token_unavailable");
        spec.addErrorCode("vendor_token_query_failed");
        spec.addErrorCode("vendor_registration_retry");
        vendorEvent = new AbTestEvent(spec);
        activeVendor = 5;
    }

    public static void startVendorChannel(@NonNull Application application, int vendor) {
        // Calls from other threads repost themselves to the main thread with kind 0 and return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ThreadPools.postToMain(new BootstrapContextSupplier(application, vendor, 0));
            return;
        }
        final int session;
        synchronized (stateLock) {
            // Proceeds only inside a run for this same vendor, so a retry that arrives after the
            // run gave up is ignored.
            if (!vendorStarted || vendor != activeVendor) {
                return;
            }
            // The first attempt gets session 1 and retries get 2 and 3; vendorPending marks the
            // attempt as awaiting a result.
            session = ++retryCount;
            vendorPending = true;
        }
        boolean started = false;
        try {
            // The channel from decrementChecked selects the register call: 0 Mi, 1 Oppo, 2 Vivo, 3
            // Honor. Any other channel leaves started false.
            switch (Strings.decrementChecked(vendor)) {
                case 0:
                    started = MiPushRegister.register(application, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
                    break;
                case 1:
                    started = OppoRegister.register(application, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET");
                    break;
                case 2:
                    started = VivoRegister.register(application);
                    break;
                case 3:
                    started = HonorRegister.register(application);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException ignored) {
        }
        // A false return or an exception counts as a rejected start and goes straight to
        // failRegistration, which may retry.
        if (!started) {
            failRegistration(application, vendor, session, "vendor_channel_start_rejected");
            return;
        }
        // Waits 12 s before checking whether the token arrived.
        ThreadPools.postToMainDelayed(new VendorRegistrationStarter(application, vendor, session, 0), 12000L);
    }

    // Vendor codes: 1 = xiaomi, 2 = oppo, 3 = vivo, 4 = honor, 5 = none.
    public static void selectVendorChannel(@NonNull Application application) {
        final String manufacturer = Build.MANUFACTURER;
        final String brand = Build.BRAND;
        int vendor = 5;
        // The brand is checked first, and the manufacturer only when the brand is unknown or null.
        // For example, brand "Redmi " trims and lowercases to "redmi", which gives 1.
        if (brand != null) {
            switch (brand.trim().toLowerCase(Locale.ROOT)) {
                case "honor":
                    vendor = 4;
                    break;
                case "xiaomi":
                case "redmi":
                case "poco":
                case "blackshark":
                    vendor = 1;
                    break;
                case "oppo":
                case "realme":
                case "oneplus":
                    vendor = 2;
                    break;
                case "vivo":
                case "iqoo":
                    vendor = 3;
                    break;
                default:
                    vendor = 5;
                    break;
            }
        }
        if (vendor == 5) {
            if (manufacturer != null) {
                switch (manufacturer.trim().toLowerCase(Locale.ROOT)) {
                    case "honor":
                        vendor = 4;
                        break;
                    case "xiaomi":
                    case "redmi":
                    case "poco":
                    case "blackshark":
                        vendor = 1;
                        break;
                    case "oppo":
                    case "realme":
                    case "oneplus":
                        vendor = 2;
                        break;
                    case "vivo":
                    case "iqoo":
                        vendor = 3;
                        break;
                    default:
                        vendor = 5;
                        break;
                }
            } else {
                vendor = 5;
            }
        }
        // Unknown makers get no vendor channel at all.
        if (vendor == 5) {
            return;
        }
        final int channel = Strings.decrementChecked(vendor);
        switch (channel) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Calls from other threads repost to the main thread through a TaggedRunnable and
                // return.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    ThreadPools.postToMain(new TaggedRunnable(application, 22));
                    return;
                }
                synchronized (stateLock) {
                    final long now = SystemClock.elapsedRealtime();
                    // Skips when a token was already obtained, a run is in progress, or the
                    // back-off has not expired.
                    if (vendorDone || vendorStarted || now < retryAfter) {
                        return;
                    }
                    vendorStarted = true;
                    retryCount = 0;
                    activeVendor = vendor;
                    // The span's vendor attribute comes from TrackingPayload kind 0, for example 3
                    // gives "vivo".
                    pendingSession = Tracer.startSpan(vendorEvent, new TrackingPayload(vendor, 0));
                }
                startVendorChannel(application, vendor);
                return;
            default:
                return;
        }
    }

    /**
     * Succeeds only for the current attempt. It marks the vendor done, ends the run and succeeds
     * the span outside the lock. A failure becomes vendor_token_query_failed or
     * vendor_token_unavailable, depending on queryFailed.
     */
    public static void onTokenResult(@NonNull Application application,
                                     int vendor,
                                     int session,
                                     boolean succeeded,
                                     boolean queryFailed) {
        if (succeeded) {
            final TraceSpan success;
            synchronized (stateLock) {
                if (!isSessionCurrent(vendor, session)) {
                    return;
                }
                vendorPending = false;
                vendorDone = true;
                vendorStarted = false;
                success = pendingSession;
                pendingSession = null;
            }
            if (success != null) {
                success.succeed();
            }
            return;
        }
        failRegistration(application, vendor, session, queryFailed ? "vendor_token_query_failed" : "vendor_token_unavailable");
    }

    /**
     * Null, empty and whitespace-only tokens are invalid.
     */
    public static boolean isValidToken(@Nullable String token) {
        return token != null && !token.trim().isEmpty();
    }

    /**
     * Every caller shown here holds stateLock. A result matches only while its run and attempt are
     * still open, for the same vendor and session number.
     */
    public static boolean isSessionCurrent(int vendor, int session) {
        return vendorStarted && vendorPending && vendor == activeVendor && retryCount == session;
    }

    /**
     * Ignores stale attempts. Attempts 1 and 2 are retried after 15 s and 30 s, keeping
     * vendorStarted set so startVendorChannel accepts the retry. After attempt 3 the run ends, a
     * 300,000 ms back-off starts and the span fails with the given code.
     */
    public static void failRegistration(@NonNull Application application,
                                         int vendor,
                                         int session,
                                         @NonNull String errorCode) {
        final int attempt;
        final TraceSpan failure;
        synchronized (stateLock) {
            if (!isSessionCurrent(vendor, session)) {
                return;
            }
            vendorPending = false;
            attempt = retryCount;
            failure = pendingSession;
            final boolean willRetry = attempt > 0 && attempt < 3;
            if (!willRetry) {
                vendorStarted = false;
                pendingSession = null;
                retryAfter = SystemClock.elapsedRealtime()
                        + TimeUnit.MINUTES.toMillis(5L);
            }
        }
        // attempt is the value copied under the lock, so the retry decision matches the state that
        // was just written.
        if (attempt > 0 && attempt < 3) {
            if (failure != null) {
                failure.retry(attempt, "vendor_registration_retry");
            }
            ThreadPools.postToMainDelayed(new BootstrapContextSupplier(application, vendor, 1),
                    attempt == 1 ? 15_000L : attempt == 2 ? 30_000L : -1L);
            return;
        }
        if (failure != null) {
            failure.fail(errorCode);
        }
    }
}
