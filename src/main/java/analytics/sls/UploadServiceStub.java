/*
 * Service side of the upload interface, owned by SlsAnalyticsUploadService. onTransact decodes
 * transaction 1 into a Bundle, an optional file descriptor and two callback interfaces, each
 * resolved to a local object or a proxy. It decodes transaction 2 into an owner and an epoch.
 * upload admits one request at a time through the service's uploading flag and hands it to an
 * ExportTask on the producer executor. acknowledge cancels the producer for a matching owner at or
 * past the service's epoch.
 */
package analytics.sls;

import ai.ellalin.lumaq.analytics.sls.SlsAnalyticsUploadService;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.relight.ExportTask;

import app.util.ThreadPools;

import java.io.IOException;
import java.util.Objects;

public final class UploadServiceStub extends Binder implements UploadService {

   public static final int UPLOAD_VERSION = 0;
   public final SlsAnalyticsUploadService service;

   public UploadServiceStub(SlsAnalyticsUploadService service) {
      this.service = service;
      this.attachInterface(this, "ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadService");
   }

   public IBinder asBinder() {
      return this;
   }

   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Codes 1 through 16777215 are user-defined and need the token; the descriptor query and
      // other system codes do not.
      if (code >= 1 && code <= 16777215) {
         data.enforceInterface("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadService");
      }

      if (code == 1598968902) {
         reply.writeString("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadService");
         return true;
      } else {
         if (code == 1) {
            Bundle bundle;
            // Presence flags mirror UploadServiceProxy: 1 then the parcelable, or 0 for null.
            if (data.readInt() != 0) {
               bundle = (Bundle)Bundle.CREATOR.createFromParcel(data);
            } else {
               bundle = null;
            }

            ParcelFileDescriptor descriptor;
            if (data.readInt() != 0) {
               descriptor = (ParcelFileDescriptor)ParcelFileDescriptor.CREATOR.createFromParcel(data);
            } else {
               descriptor = null;
            }

            // A null binder gives a null AuthorizationService, which is passed on to upload as it
            // is.
            IBinder binder = data.readStrongBinder();
            AuthorizationService auth;
            if (binder == null) {
               auth = null;
            } else {
               // A caller in this process gets its AuthorizationStub back directly; a remote one
               // is wrapped in AuthorizationProxy, so isAuthorized goes back over Binder.
               IInterface local = binder.queryLocalInterface("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsAuthorization");
               if (local instanceof AuthorizationService) {
                  auth = (AuthorizationService)local;
               } else {
                  AuthorizationProxy proxy = new AuthorizationProxy();
                  proxy.remote = binder;
                  auth = proxy;
               }
            }

            binder = data.readStrongBinder();
            UploadCallback callback;
            if (binder == null) {
               callback = null;
            } else {
               IInterface local = binder.queryLocalInterface("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadCallback");
               if (local instanceof UploadCallback) {
                  callback = (UploadCallback)local;
               } else {
                  // A remote callback binder is wrapped in CameraPolicy, which serves here as the
                  // UploadCallback proxy.
                  CameraPolicy proxy = new CameraPolicy();
                  proxy.remote = binder;
                  callback = proxy;
               }
            }

            this.upload(bundle, descriptor, auth, callback);
            reply.writeNoException();
            return true;
         }

         if (code != 2) {
            return super.onTransact(code, data, reply, flags);
         }

         // Owner is read before epoch, matching the proxy.
         String owner = data.readString();
         this.acknowledge(data.readLong(), owner);
         reply.writeNoException();
         return true;
      }
   }

   public void upload(Bundle bundle, ParcelFileDescriptor descriptor, AuthorizationService auth, UploadCallback callback) {
      // only one upload may run at a time; others are answered with status 9
      if (!this.service.uploading.compareAndSet(false, true)) {
         // No task takes the rejected request's descriptor, so it is closed here; a close failure
         // is ignored.
         try {
            if (descriptor != null) {
               descriptor.close();
            }
         } catch (IOException e) {
         }

         SlsAnalyticsUploadService.deliverResult(callback, bundle, 9);
      } else {
         // The accepted request runs on the named producer executor, so the Binder thread returns
         // at once; the ExportTask takes over the descriptor and both callbacks.
         ThreadPools.executeNamed("analytics.sls.producer", new ExportTask(this, bundle, descriptor, auth, callback, 4));
      }
   }

   public void acknowledge(long epoch, String owner) {
      // Objects.equals treats two nulls as equal. A lower epoch is ignored: with service epoch 5,
      // an acknowledge for 5 or 7 cancels, but one for 4 does not.
      if (Objects.equals(owner, this.service.owner) && epoch >= this.service.epoch) {
         UploadProducer producer = this.service.producer;
         if (producer != null) {
            producer.cancelAll();
         }
      }

   }
}
