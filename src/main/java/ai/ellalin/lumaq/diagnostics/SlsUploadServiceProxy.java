/*
 * Client side of the upload call. It marshals the request, the snapshot descriptor and the
 * callback binder into a parcel, then sends it as transaction 1 and blocks until the service
 * replies.
 */
package ai.ellalin.lumaq.diagnostics;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/** Binder proxy for {@link ISlsUploadService}; remote must be set before any call. */
public final class SlsUploadServiceProxy implements ISlsUploadService {
    public IBinder remote;

    @Override
    public void upload(Bundle request, ParcelFileDescriptor snapshot, ISlsUploadCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The order request, snapshot, callback must match SlsUploadServiceStub.onTransact.
            data.writeInterfaceToken("ai.ellalin.lumaq.diagnostics.ISlsUploadService");
            data.writeBundle(request);
            // The descriptor is written into the parcel, so the service process receives its own
            // handle to the same file.
            snapshot.writeToParcel(data, 0);
            data.writeStrongBinder(callback.asBinder());
            remote.transact(1, data, reply, 0);
            // Rethrows on this side any exception the service wrote into the reply.
            reply.readException();
        } finally {
            // Both parcels return to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
