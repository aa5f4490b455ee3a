package ai.ellalin.lumaq.diagnostics;

import android.os.Bundle;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/** Client-to-service call of the `:sls_upload` process: upload one snapshot. */
public interface ISlsUploadService extends IInterface {
    void upload(Bundle request, ParcelFileDescriptor snapshot, ISlsUploadCallback callback) throws RemoteException;
}
