package analytics.sls;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of ISlsAnalyticsUploadCallback. The remote field must be set before any call.
 */
public final class CameraPolicy implements UploadCallback {

   public IBinder remote;

   public IBinder asBinder() {
      return this.remote;
   }

   public void onResult(Bundle bundle) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
         data.writeInterfaceToken("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadCallback");
         if (bundle != null) {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
         } else {
            data.writeInt(0);
         }
         this.remote.transact(1, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }
}
