/*
 * Pairs an SLS LogProducerClient with its callback router and destroys the producer at most once.
 */
package ai.ellalin.lumaq.diagnostics;

import com.aliyun.sls.android.producer.LogProducerClient;

public final class LogProducerHandle {
  public final LogProducerClient producer;

  public final AliyunSlsUserOperationLogUploader$CallbackRouter callbackRouter;

  public boolean destroyed;

  public LogProducerHandle(final LogProducerClient producer, final AliyunSlsUserOperationLogUploader$CallbackRouter callbackRouter) {
    this.producer = producer;
    this.callbackRouter = callbackRouter;
  }

  /**
   * Checks and sets destroyed under the handle's monitor, so concurrent or repeated calls reach
   * destroyLogProducer only once.
   */
  public static void destroy(final LogProducerHandle handle) {
    synchronized (handle) {
      if (handle.destroyed) {
        return;
      }
      handle.destroyed = true;
      handle.producer.destroyLogProducer();
    }
  }
}
