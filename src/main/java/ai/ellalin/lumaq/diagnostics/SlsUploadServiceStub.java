/*
 * Receives the upload transaction in the upload service process. It unpacks the request bundle,
 * the snapshot descriptor and the callback, then starts the upload on a new thread. onTransact
 * closes the received descriptor as soon as upload returns, which is why upload works on a
 * duplicate. A callback from this same process is used directly, and a remote one is wrapped in
 * CallbackProxy. Once upload returns, onTransact writes a no-exception reply, so upload outcomes
 * reach the client through the callback's reportCounts.
 */
package ai.ellalin.lumaq.diagnostics;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;

/**
 * Service side of {@link ISlsUploadService}: uploads the snapshot on its own thread and reports
 * (status, user operation count, diagnostic count) to the callback; status 0 is success, 1
 * rejected credentials and 2 any other failure.
 */
public final class SlsUploadServiceStub extends Binder implements ISlsUploadService {
    public static final String DESCRIPTOR = "ai.ellalin.lumaq.diagnostics.ISlsUploadService";

    public final SlsUploadService service;

    public SlsUploadServiceStub(SlsUploadService service) {
        this.service = service;
        // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
        // returns it directly.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only transaction 1, the upload call, is handled here; other codes go to Binder's default
        // handling.
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        // Rejects a parcel with a different interface token. The fields after it are read in the
        // order the proxy wrote them.
        data.enforceInterface(DESCRIPTOR);
        Bundle request = data.readBundle(getClass().getClassLoader());
        ParcelFileDescriptor snapshot = ParcelFileDescriptor.CREATOR.createFromParcel(data);
        IBinder binder = data.readStrongBinder();
        // A callback living in this process comes back as its local object; otherwise calls go
        // over the binder through CallbackProxy.
        IInterface local = binder.queryLocalInterface("ai.ellalin.lumaq.diagnostics.ISlsUploadCallback");
        ISlsUploadCallback callback;
        if (local instanceof ISlsUploadCallback) {
            callback = (ISlsUploadCallback) local;
        } else {
            CallbackProxy proxy = new CallbackProxy();
            proxy.remote = binder;
            callback = proxy;
        }
        try {
            upload(request, snapshot, callback);
        } finally {
            try {
                // Closes the received descriptor even if upload throws; the running upload reads
                // its own duplicate.
                snapshot.close();
            } catch (IOException ignored) {
            }
        }
        reply.writeNoException();
        return true;
    }

    @Override
    public void upload(Bundle request, ParcelFileDescriptor snapshot, ISlsUploadCallback callback) {
        final ParcelFileDescriptor own;
        try {
            // The caller closes its descriptor once this returns, so the upload reads a duplicate.
            own = snapshot.dup();
        } catch (IOException e) {
            // Status 2 with zero counts tells the client the upload could not start.
            report(callback, 2, 0, 0);
            return;
        }
        // The work runs off the binder thread with the duplicate and the callback, so the
        // transaction returns before the upload finishes.
        new Thread(new ImageImportTask(0, this, request, own, callback), "LumaQ-SlsUpload").start();
    }

    private static void report(ISlsUploadCallback callback, int status, int operations, int diagnostics) {
        // A dead client makes reportCounts throw RemoteException, which is dropped because no one
        // is left to receive the report.
        try {
            callback.reportCounts(status, operations, diagnostics);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
