/*
 * Client side of the authorization Binder interface: isAuthorized writes its arguments into a
 * pooled Parcel, sends transaction 1 to the remote binder and turns the integer reply into a
 * boolean.
 */
package analytics.sls;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AuthorizationProxy implements AuthorizationService {

   public IBinder remote;

   public IBinder asBinder() {
      return this.remote;
   }

   public boolean isAuthorized(long epoch, String owner, String batch) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      boolean authorized;
      try {
         data.writeInterfaceToken("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsAuthorization");
         // Order is owner, epoch, batch; AuthorizationStub.onTransact reads them in this same
         // order, so both sides must change together.
         data.writeString(owner);
         data.writeLong(epoch);
         data.writeString(batch);
         this.remote.transact(1, data, reply, 0);
         reply.readException();
         // Zero means denied and any other value authorized; an exception written by the service
         // is rethrown just above, before the int is read.
         if (reply.readInt() == 0) {
            authorized = false;
            return authorized;
         }
      } finally {
         reply.recycle();
         data.recycle();
      }

      authorized = true;
      return authorized;
   }
}
