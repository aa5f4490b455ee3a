/*
 * Binder interface of the upload service: upload sends a request bundle, a file descriptor, an
 * authorization interface and a result callback, and acknowledge passes an owner and an epoch. The
 * proxy and stub use codes 1 and 2 for them.
 */
package analytics.sls;

import android.os.Bundle;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface UploadService extends IInterface {
   void upload(Bundle bundle, ParcelFileDescriptor descriptor, AuthorizationService auth, UploadCallback callback) throws RemoteException;

   void acknowledge(long epoch, String owner) throws RemoteException;
}
