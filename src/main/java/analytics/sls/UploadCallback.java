/*
 * Binder interface through which the upload service returns a result Bundle to the requester.
 */
package analytics.sls;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface UploadCallback extends IInterface {
   void onResult(Bundle bundle) throws RemoteException;
}
