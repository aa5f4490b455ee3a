/*
 * Binder stub for a data callback interface that answers transaction 1 with the string in the
 * service's a_6 field. The descriptor query returns the interface name, and every other code goes
 * to Binder's default handling.
 */
package push.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.heytap.msp.push.service.EnhancedDataMessageService;

public final class EnhancedDataCallbackStub extends Binder implements IInterface {
   public final EnhancedDataMessageService service;

   public EnhancedDataCallbackStub(EnhancedDataMessageService service) {
      this.service = service;
      this.attachInterface(this, "com.mcs.aidl.IEnhancedDataCallback");
   }

   public IBinder asBinder() {
      return this;
   }

   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code != 1) {
         // 1598968902 is the interface descriptor query
         if (code != 1598968902) {
            return super.onTransact(code, data, reply, flags);
         }
         reply.writeString("com.mcs.aidl.IEnhancedDataCallback");
         return true;
      } else {
         // Unlike the analytics stubs, the token is checked only for code 1. The reply holds the
         // no-exception marker first and then the string, and a proxy must read them in that
         // order.
         data.enforceInterface("com.mcs.aidl.IEnhancedDataCallback");
         String value = this.service.a_6;
         reply.writeNoException();
         reply.writeString(value);
         return true;
      }
   }
}
