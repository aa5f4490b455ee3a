/*
 * Epoch state shared by the upload code under one lock: enabled and epoch decide whether an epoch
 * is current. attempts counts the slots reserved by SlsUploadStrategy.sampleTime, which
 * synchronizes on the same object.
 */
package analytics.sls;

public final class EpochGuard {

   public boolean enabled;
   public long epoch;
   public int attempts;

   public synchronized boolean isCurrent(long epoch) {
      boolean current;
      if (this.enabled && this.epoch == epoch) {
         current = true;
      } else {
         current = false;
      }

      return current;
   }

   public synchronized void releaseAttempt(long epoch) {
      // Releases for an old epoch are ignored, and the count never drops below zero.
      if (epoch == this.epoch && this.attempts > 0) {
         --this.attempts;
      }

   }
}
