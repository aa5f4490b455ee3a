/*
 * Wraps one remote authorization query as a BooleanSupplier, so callers can poll it without
 * handling Binder errors. getAsBoolean forwards the stored epoch, owner and batch to
 * AuthorizationService.isAuthorized.
 */
package analytics.sls;

import ai.ellalin.lumaq.analytics.sls.SlsAnalyticsUploadService;

import android.os.RemoteException;

import java.util.function.BooleanSupplier;

public final class AuthorizationCheck implements BooleanSupplier {

   public final AuthorizationService auth;
   public final String owner;
   public final long epoch;
   public final String batch;

   public AuthorizationCheck(AuthorizationService auth, String owner, long epoch, String batch) {
      this.auth = auth;
      this.owner = owner;
      this.epoch = epoch;
      this.batch = batch;
   }

   public boolean getAsBoolean() {
      AuthorizationService auth = this.auth;
      String owner = this.owner;
      long epoch = this.epoch;
      String batch = this.batch;
      int version = SlsAnalyticsUploadService.VERSION;
      try {
         // A RemoteException, such as from a dead peer process, or any RuntimeException is
         // reported as false, so a failed query counts as a denial.
         return auth.isAuthorized(epoch, owner, batch);
      } catch (RemoteException | RuntimeException e) {
         return false;
      }
   }
}
