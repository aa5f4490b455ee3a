package analytics.sls;

import ai.ellalin.lumaq.diagnostics.LogProducerHandle;

/** The SLS producer of the running analytics upload. */
public final class UploadProducer {
   public final LogProducerHandle handle;

   public UploadProducer(LogProducerHandle handle) {
      this.handle = handle;
   }

   /** Stops the producer; logs not yet sent are dropped. */
   public void cancelAll() {
      LogProducerHandle.destroy(this.handle);
   }
}
