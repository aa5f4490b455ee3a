/*
 * Receives the upload service's reply for one UploadConnection and completes that connection's
 * result future. onTransact decodes transaction 1 into an optional Bundle. onResult accepts the
 * reply only if its owner, epoch, batch, hash and count equal what UploadConnection sent and the
 * epoch is still current, then maps the status string to success or a failure code.
 */
package analytics.sls;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.CompletableFuture;

public final class UploadCallbackStub extends Binder implements UploadCallback {

   public final UploadConnection pending;

   public UploadCallbackStub(UploadConnection pending) {
      this.pending = pending;
      this.attachInterface(this, "ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadCallback");
   }

   public IBinder asBinder() {
      return this;
   }

   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // The token is checked for user-defined codes only; the descriptor query that follows needs
      // none.
      if (code >= 1 && code <= 16777215) {
         data.enforceInterface("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadCallback");
      }

      if (code == 1598968902) {
         reply.writeString("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadCallback");
         return true;
      } else if (code != 1) {
         return super.onTransact(code, data, reply, flags);
      } else {
         Bundle bundle;
         // A leading int says whether a Bundle follows; zero gives null.
         if (data.readInt() != 0) {
            bundle = (Bundle)Bundle.CREATOR.createFromParcel(data);
         } else {
            bundle = null;
         }

         this.onResult(bundle);
         reply.writeNoException();
         return true;
      }
   }

   public void onResult(Bundle bundle) {
      CompletableFuture result = this.pending.result;
      UploadBatch batch = this.pending.batch;
      ContractLoader owner = this.pending.owner;
      boolean matches;
      if (owner.uuid.equals(bundle.getString("owner")) && batch.epoch == bundle.getLong("epoch") && batch.owner.equals(bundle.getString("batch")) && batch.hash.equals(bundle.getString("hash")) && batch.count == bundle.getInt("count") && ((EpochGuard)owner.epochGuard).isCurrent(batch.epoch)) {
         matches = true;
      } else {
         matches = false;
      }

      // complete takes effect only on the first call, so a reply that comes after a timeout or a
      // disconnect has already settled the future changes nothing.
      if (!matches) {
         // A reply for another owner or batch, or for an epoch no longer current, completes with
         // failure 10 rather than success.
         result.complete(UploadResult.failure(10));
      } else {
         String status = bundle.getString("status");
         if ("OK".equals(status)) {
            result.complete(UploadResult.success(null));
         } else {
            try {
               // Other statuses are converted by a_2.E; if that throws, the result is failure 8.
               result.complete(UploadResult.failure(kotlin.collections.unsigned.a_2.E(status)));
            } catch (RuntimeException e) {
               result.complete(UploadResult.failure(8));
            }
         }
      }
   }
}
