/*
 * Service side of the authorization interface, held by the process that owns an upload batch.
 * onTransact unpacks transaction 1 and calls isAuthorized. That call grants access only while the
 * caller's identifiers match this stub's owner and batch, the epoch is current in the owner's
 * EpochGuard, the done future is still open and the deadline has not passed. Completing the
 * future, passing the deadline or moving the guard's epoch therefore denies every later query.
 */
package analytics.sls;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.concurrent.CompletableFuture;

public final class AuthorizationStub extends Binder implements AuthorizationService {

   public final ContractLoader owner;
   public final UploadBatch request;
   public final CompletableFuture doneFuture;
   public final long deadlineMillis;

   public AuthorizationStub(ContractLoader owner, UploadBatch request, CompletableFuture doneFuture, long deadlineMillis) {
      this.owner = owner;
      this.request = request;
      this.doneFuture = doneFuture;
      this.deadlineMillis = deadlineMillis;
      this.attachInterface(this, "ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsAuthorization");
   }

   public IBinder asBinder() {
      return this;
   }

   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only user-defined codes, 1 up to Binder's last-call limit 16777215, must carry the
      // interface token; system codes such as the descriptor query skip the check.
      if (code >= 1 && code <= 16777215) {
         data.enforceInterface("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsAuthorization");
      }

      if (code == 1598968902) {
         reply.writeString("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsAuthorization");
         return true;
      } else {
         if (code != 1) {
            return super.onTransact(code, data, reply, flags);
         }

         String owner = data.readString();
         // Java evaluates arguments left to right, so the long is read before the second string,
         // matching AuthorizationProxy's write order.
         boolean authorized = this.isAuthorized(data.readLong(), owner, data.readString());
         reply.writeNoException();
         reply.writeInt(authorized ? 1 : 0);
         return true;
      }
   }

   public boolean isAuthorized(long epoch, String owner, String batch) {
      boolean authorized;
      label27: {
         if (this.owner.uuid.equals(owner) && this.request.owner.equals(batch) && this.request.epoch == epoch && ((EpochGuard)this.owner.epochGuard).isCurrent(epoch) && !this.doneFuture.isDone()) {
            // deadlineMillis is on the elapsedRealtime clock, and reaching it exactly already
            // denies.
            if (SystemClock.elapsedRealtime() >= this.deadlineMillis) {
               break label27;
            }

            authorized = true;
            return authorized;
         }

         authorized = false;
         return authorized;
      }

      authorized = false;
      return authorized;
   }
}
