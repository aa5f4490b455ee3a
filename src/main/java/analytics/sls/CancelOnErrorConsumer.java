/*
 * Completion handler for an upload future. It ignores both arguments, so it runs the same way
 * whether the future finished normally or with an error: it cancels the pending timeout without
 * interrupting it, then posts a DispatchTask with code 4 for the owner and connection to the main
 * thread.
 */
package analytics.sls;

import app.update.DispatchTask;

import app.util.ThreadPools;

import java.util.concurrent.ScheduledFuture;
import java.util.function.BiConsumer;

public final class CancelOnErrorConsumer implements BiConsumer {

   public final ContractLoader owner;
   public final UploadConnection callback;
   public final ScheduledFuture timeoutFuture;

   public CancelOnErrorConsumer(ContractLoader owner, ScheduledFuture timeoutFuture, UploadConnection callback) {
      this.owner = owner;
      this.timeoutFuture = timeoutFuture;
      this.callback = callback;
   }

   public void accept(Object value, Object error) {
      ContractLoader owner = this.owner;
      this.timeoutFuture.cancel(false);
      ThreadPools.postToMain(new DispatchTask(owner, this.callback, 4));
   }
}
