/*
 * Sends upload callback calls across processes: reportCounts writes the interface token and three
 * ints into a Parcel and transacts code 1 on the held binder, which asBinder also returns.
 */
package ai.ellalin.lumaq.diagnostics;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder proxy for {@link ISlsUploadCallback}. */
public final class CallbackProxy implements ISlsUploadCallback {
    public IBinder remote;

    @Override
    public void reportCounts(int blobAccepted, int req, int fb) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("ai.ellalin.lumaq.diagnostics.ISlsUploadCallback");
            data.writeInt(blobAccepted);
            data.writeInt(req);
            data.writeInt(fb);
            // One-way with a null reply, so the call returns without waiting for the receiver.
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
