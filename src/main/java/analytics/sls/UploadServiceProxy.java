/*
 * Client side of the upload interface. Each method writes the interface token and its arguments
 * into pooled Parcels, sends a synchronous transaction to the remote binder (1 for upload, 2 for
 * acknowledge) and rethrows any exception the service reported.
 */
package analytics.sls;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public final class UploadServiceProxy implements UploadService {

   public IBinder remote;

   public IBinder asBinder() {
      return this.remote;
   }

   public void acknowledge(long epoch, String owner) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadService");
         // Owner before epoch, the order in which UploadServiceStub reads them.
         data.writeString(owner);
         data.writeLong(epoch);
         this.remote.transact(2, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   public void upload(Bundle bundle, ParcelFileDescriptor descriptor, AuthorizationService auth, UploadCallback callback) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadService");
         // bundle must be non-null: it is always flagged present and then written.
         data.writeInt(1);
         bundle.writeToParcel(data, 0);
         // The descriptor is optional; a 0 flag makes the stub read null.
         if (descriptor != null) {
            data.writeInt(1);
            descriptor.writeToParcel(data, 0);
         } else {
            data.writeInt(0);
         }

         // Passing both objects as binders lets the service call back into AuthorizationStub and
         // UploadCallbackStub in this process.
         data.writeStrongInterface(auth);
         data.writeStrongInterface(callback);
         this.remote.transact(1, data, reply, 0);
         reply.readException();
      } finally {
         // Both parcels are recycled on every path, including when transact throws.
         reply.recycle();
         data.recycle();
      }
   }
}
