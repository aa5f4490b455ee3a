/*
 * Bound service that hands out one stub binder per instance and refuses to start outside its
 * dedicated upload process.
 */
package ai.ellalin.lumaq.diagnostics;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Marker service used only to place SLS native upload in a separate process.
 */
public final class SlsUploadService extends Service {
    public static final int serviceFlag;

    public final SlsUploadServiceStub binder = new SlsUploadServiceStub(this);

    @Override
    public final IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        String processName = Application.getProcessName();
        // A null process name, or one not ending in :sls_upload, throws in onCreate, so the
        // service never runs in any other process.
        if (processName == null || !processName.endsWith(":sls_upload")) {
            throw new IllegalStateException("sls_sdk_outside_upload_process");
        }
    }

    static {
        serviceFlag = 0;
    }
}
