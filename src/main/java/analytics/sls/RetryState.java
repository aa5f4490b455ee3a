/*
 * Restores a retry counter and the elapsedRealtime time of the next retry from a saved string; an
 * empty string leaves both fields unchanged.
 */
package analytics.sls;

public final class RetryState {

   public int attempt;
   public long nextRetryMillis;

   // saved has the form "attempt:savedAtMillis:delayMillis"
   public void restoreFrom(long now, long elapsedNow, String saved) {
      if (!saved.isEmpty()) {
         try {
            String[] parts = saved.split(":");
            this.attempt = Integer.parseInt(parts[0]);
            long savedAt = Long.parseLong(parts[1]);
            long delay = Long.parseLong(parts[2]);
            // Checked after parsing: fewer than three parts or a bad number throws, and that is
            // caught below. attempt must be 0 to 31 and delay 0 to 360000 ms.
            if (parts.length != 3 || this.attempt < 0 || this.attempt > 31 || delay < 0L || delay > 360000L) {
               throw new IllegalArgumentException();
            }

            // now becomes the wall-clock time since saving: "2:1000:5000" with now 3000 leaves
            // 3000 ms. A negative gap or one over seven days keeps the full delay.
            now -= savedAt;
            long remaining = delay;
            if (now >= 0L) {
               remaining = delay;
               if (now <= 604800000L) {
                  remaining = Math.max(0L, delay - now);
               }
            }

            this.nextRetryMillis = elapsedNow + remaining;
         } catch (RuntimeException e) {
            // Malformed input falls back to attempt 1 with the largest 360000 ms wait.
            this.attempt = 1;
            this.nextRetryMillis = elapsedNow + 360000L;
         }

      }
   }
}
