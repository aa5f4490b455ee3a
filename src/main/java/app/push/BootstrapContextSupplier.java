/*
 * Runnable that starts the vendor push channel for a stored application and vendor code; kind 0 is
 * used to hop onto the main thread and kind 1 for delayed retries, and both run the same call.
 */
package app.push;

import android.app.Application;

public final class BootstrapContextSupplier implements Runnable {
    public final int kind;
    public final Application application;
    public final int vendor;

    public BootstrapContextSupplier(Application application, int vendor, int kind) {
        this.kind = kind;
        this.application = application;
        this.vendor = vendor;
    }

    @Override
    public void run() {
        if (kind == 0) {
            VendorPushManager.startVendorChannel(application, vendor);
            return;
        } else {
            VendorPushManager.startVendorChannel(application, vendor);
            return;
        }
    }
}
