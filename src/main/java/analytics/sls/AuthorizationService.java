/*
 * Binder interface answering whether an owner, epoch and batch triple is authorized, served by
 * AuthorizationStub and reached remotely through AuthorizationProxy.
 */
package analytics.sls;

import android.os.IInterface;
import android.os.RemoteException;

public interface AuthorizationService extends IInterface {
   boolean isAuthorized(long epoch, String owner, String batch) throws RemoteException;
}
