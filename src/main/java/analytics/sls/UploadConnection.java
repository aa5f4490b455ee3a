/*
 * Service connection for a single batch upload. On binding, onServiceConnected resolves the binder
 * to a local or proxy UploadService and stores it on the owner. If the result is still open and
 * the batch epoch is current, it sends the batch metadata, credentials and a read-only file
 * descriptor, along with the AuthorizationStub and a new UploadCallbackStub. Disconnection,
 * binding death and a null binding each complete with failure 8, which has no effect once a reply
 * has already completed the future.
 */
package analytics.sls;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;

import java.util.concurrent.CompletableFuture;

public final class UploadConnection implements ServiceConnection {

   public final ContractLoader owner;
   public final CompletableFuture result;
   public final UploadBatch batch;
   public final long epochValue;
   public final CachedCredentials lease;
   public final AuthorizationStub authStub;

   public UploadConnection(ContractLoader owner, CompletableFuture result, UploadBatch batch, long epochValue, CachedCredentials lease, AuthorizationStub authStub) {
      this.owner = owner;
      this.result = result;
      this.batch = batch;
      this.epochValue = epochValue;
      this.lease = lease;
      this.authStub = authStub;
   }

   public void onServiceConnected(ComponentName name, IBinder binder) {
      ContractLoader owner = this.owner;
      int version = UploadServiceStub.UPLOAD_VERSION;
      UploadService service;
      if (binder == null) {
         service = null;
      } else {
         // In the same process this returns the service object itself and calls skip Parcel
         // marshalling; otherwise a proxy wraps the binder.
         IInterface local = binder.queryLocalInterface("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadService");
         if (local instanceof UploadService) {
            service = (UploadService)local;
         } else {
            UploadServiceProxy proxy = new UploadServiceProxy();
            proxy.remote = binder;
            service = proxy;
         }
      }

      // Stored even when the upload is abandoned just below, so the owner keeps its handle to the
      // bound service.
      owner.uploadService = service;
      // A result that is already complete, or a batch epoch no longer current, ends the attempt
      // with failure 10 before anything is sent.
      if (this.result.isDone() || !((EpochGuard)this.owner.epochGuard).isCurrent(this.batch.epoch)) {
         this.result.complete(UploadResult.failure(10));
      } else {
         Bundle bundle = new Bundle();
         // owner, epoch, batch, hash and count are the keys UploadCallbackStub compares against
         // the reply, so renaming one needs the same change there.
         bundle.putString("owner", (String)this.owner.uuid);
         bundle.putLong("epoch", this.batch.epoch);
         bundle.putString("batch", this.batch.owner);
         bundle.putString("hash", this.batch.hash);
         bundle.putInt("count", this.batch.count);
         bundle.putInt("bytes", this.batch.bytes);
         bundle.putLong("deadline", this.epochValue);
         bundle.putLong("lease", this.lease.expiryMillis);
         // The credentials travel as JSON produced by the shared Gson instance.
         bundle.putString("credentials", EventSerializer.GSON.toJson(this.lease.credentials));

         // The descriptor is closed once upload returns; Binder has already passed a duplicate of
         // it in the transaction.
         try {
            // 268435456 opens the file read-only
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(this.batch.file, 268435456)) {
               ((UploadService)this.owner.uploadService).upload(bundle, descriptor, this.authStub, new UploadCallbackStub(this));
            }
         } catch (Exception e) {
            // A failure to open the file or a RemoteException from the call both end as failure 8.
            this.result.complete(UploadResult.failure(8));
         }
      }
   }

   public void onServiceDisconnected(ComponentName name) {
      this.result.complete(UploadResult.failure(8));
   }

   public void onBindingDied(ComponentName name) {
      this.result.complete(UploadResult.failure(8));
   }

   public void onNullBinding(ComponentName name) {
      this.result.complete(UploadResult.failure(8));
   }
}
