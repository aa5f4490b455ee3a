/*
 * Holds the push start-up flags and trace definitions, and queues the server-side device
 * registration. bootstrap proceeds only when both bootstrapped and deviceRegistrationEnabled are
 * set. It first runs a RelightTaskRunner on the main thread, then asks the push SDK for its
 * service and passes it to registerServer. registerServer reads the device id, logs whether one
 * exists and enqueues a SessionTask on a named background pool. If fetching the service or
 * registering throws, the catch still queues the same task, with a null device id.
 */
package app.push;

import ai.ellalin.lumaq.diagnostics.RelightTaskRunner;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.analytics.RelightMaterialQnnRunner;
import app.camera.SessionTask;
import app.camera.Strings;
import app.util.Logger;
import app.util.ThreadPools;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PushBootstrap {

    /**
     * AtomicBoolean so the flags can be read and set from any thread; bootstrap reads bootstrapped
     * and deviceRegistrationEnabled.
     */
    @NonNull public static final AtomicBoolean bootstrapped = new AtomicBoolean(false);
    @NonNull public static final AtomicBoolean registrationRequested = new AtomicBoolean(false);
    @NonNull public static final AtomicBoolean deviceRegistrationEnabled = new AtomicBoolean(false);
    /** Set once the push SDK reports its registration succeeded; cleared when it fails. */
    @NonNull public static final AtomicBoolean sdkRegistered = new AtomicBoolean(false);
    /**
     * Both trace events are built in the static block below under "platform.push", each with its
     * operation name and the error codes it may report.
     */
    @NonNull public static final AbTestEvent deviceRegistrationEvent;
    @NonNull public static final AbTestEvent permissionRequestEvent;

    static {
        RelightMaterialQnnRunner registerSpec = new RelightMaterialQnnRunner("platform.push", "register");
        registerSpec.addErrorCode("push_registration_failed");
        deviceRegistrationEvent = new AbTestEvent(registerSpec);
        RelightMaterialQnnRunner permissionSpec =
                new RelightMaterialQnnRunner("platform.push", "request_notification_permission");
        // The permission event's "source" attribute accepts only "album_return".
        permissionSpec.putAttribute("source", TraceAttributes.allowedValues(
                Collections.singleton("album_return")));
        permissionSpec.addErrorCode("notification_permission_denied");
        permissionSpec.addErrorCode("notification_permission_request_failed");
        permissionRequestEvent = new AbTestEvent(permissionSpec);
    }

    public static void registerServer(@NonNull Context context,
                                      @NonNull CloudPushService cloudPushService,
                                      boolean userAuthenticated) {
        String deviceId = null;
        // A throwing getDeviceId leaves deviceId null, which is treated the same as a blank id.
        try { deviceId = cloudPushService.getDeviceId(); } catch (RuntimeException ignored) {}
        final boolean deviceIdAvailable;
        // Only the log uses the trimmed check, for example "  " counts as unavailable. The raw
        // value, possibly null or blank, is still passed to the task.
        if (deviceId != null) {
            deviceIdAvailable = !deviceId.trim().isEmpty();
        } else {
            deviceIdAvailable = false;
        }
        Strings.logAppendBool(new StringBuilder("serverRegistration: deviceIdAvailable="), deviceIdAvailable,
                "AliyunPushBootstrap");
        AbTestEvent registrationEvent = PushDeviceEvents.deviceRegistrationLog;
        Context applicationContext = context.getApplicationContext();
        Logger.info("PushDeviceRegistration", "enqueue: scheduled=true");
        // The registration runs off the calling thread, so this method returns without waiting for
        // it.
        ThreadPools.executeNamed("lumaq.push.device-registration",
                new SessionTask(2, applicationContext, userAuthenticated, deviceId));
    }

    /** After the push SDK registered: the same server-side device registration. */
    public static void syncDevice(@NonNull Context context,
                                  @NonNull CloudPushService cloudPushService,
                                  boolean userAuthenticated) {
        registerServer(context, cloudPushService, userAuthenticated);
    }

    public static void bootstrap(@NonNull Context context,
                                 boolean userAuthenticated) {
        // Both flags must be set or nothing happens, not even the main-thread task.
        if (!bootstrapped.get() || !deviceRegistrationEnabled.get()) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        RelightTaskRunner task = new RelightTaskRunner(appContext, 3);
        // On the main thread the task runs at once; from any other thread it is posted to the main
        // thread, and this method carries on without waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            ThreadPools.postToMain(task);
        }
        try {
            CloudPushService cloudPushService = PushServiceFactory.getCloudPushService();
            registerServer(context.getApplicationContext(),
                    cloudPushService,
                    userAuthenticated);
        } catch (RuntimeException ignored) {
            // A failure here still queues the registration, but without a device id.
            final Context retryContext = context.getApplicationContext();
            AbTestEvent registrationEvent = PushDeviceEvents.deviceRegistrationLog;
            Context applicationContext = retryContext.getApplicationContext();
            Logger.info("PushDeviceRegistration", "enqueue: scheduled=true");
            ThreadPools.executeNamed("lumaq.push.device-registration",
                    new SessionTask(2, applicationContext, userAuthenticated, null));
        }
    }
}
