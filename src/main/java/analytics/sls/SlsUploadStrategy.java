/*
 * Analytics provider that feeds events to an SlsUploader under an EpochGuard. sampleTime reserves
 * one attempt slot for the current epoch and returns it as an ElapsedTime. trackAt hands an event
 * and that time to the uploader, and onSampleTime releases the slot. onStop disables the
 * uploader's guard and moves its epoch, so isCurrent checks on the old epoch fail.
 */
package analytics.sls;

import androidx.media3.common.util.f_2;

import app.analytics.AnalyticsProvider;
import app.analytics.ElapsedTime;
import app.analytics.InitResult;
import app.analytics.ProviderId;
import app.analytics.ResultCode;
import app.camera.overlay.ReportCounter;
import app.image.NativeBridgeHandler;

public final class SlsUploadStrategy implements AnalyticsProvider {

   public final SlsUploader uploader;
   public final EpochGuard epochGuard;
   public final ReportCounter logger;

   public SlsUploadStrategy(SlsUploader uploader, EpochGuard epochGuard, ReportCounter logger) {
      this.uploader = uploader;
      this.epochGuard = epochGuard;
      this.logger = logger;
   }

   public ProviderId provider() {
      return ProviderId.SLS;
   }

   public InitResult initialize() {
      // flush is called with true, and SUCCESS is returned whatever flush does.
      this.uploader.flush(true);
      return InitResult.SUCCESS;
   }

   public InitResult getPrepareResult() {
      return InitResult.SUCCESS;
   }

   public ElapsedTime sampleTime() {
      EpochGuard guard = this.epochGuard;
      long epoch;
      // at most 1000 attempts may be in flight for the current epoch
      synchronized (guard) {
         if (guard.enabled && guard.attempts < 1000) {
            ++guard.attempts;
            epoch = guard.epoch;
         } else {
            epoch = -1L;
         }
      }

      // A negative epoch marks a refusal: the guard is disabled, or 1000 slots are taken. enabled
      // is read again under the lock so that only the full case is counted, under "accept" with
      // code 3; a disabled guard returns null without logging.
      if (epoch < 0L) {
         boolean enabled;
         synchronized (guard) {
            enabled = guard.enabled;
         }

         if (enabled) {
            this.logger.recordCount(3, "accept");
         }

         return null;
      } else {
         return new ElapsedTime(epoch);
      }
   }

   public InitResult track(NativeBridgeHandler handler) {
      // Tracking without a sampled time always reports NOT_INITIALIZED.
      return new InitResult(ResultCode.NOT_INITIALIZED);
   }

   public InitResult trackAt(NativeBridgeHandler handler, ElapsedTime time) {
      // The event is posted with code 24 through SlsUploader.postState, and SUCCESS is returned
      // without waiting for any result of that work.
      SlsUploader.postState(new f_2(this.uploader, 24, time, handler));
      return InitResult.SUCCESS;
   }

   public void onSampleTime(ElapsedTime time) {
      // Releases the slot for the epoch carried in time.timestampMillis; EpochGuard ignores a
      // release for an epoch other than its current one.
      this.epochGuard.releaseAttempt(time.timestampMillis);
   }

   public void onStop() {
      SlsUploader uploader = this.uploader;
      // Disabling the guard and zeroing attempts under its lock makes sampleTime refuse from here
      // on, and the epoch bump makes stubs holding the old epoch deny.
      uploader.sequenceCounter.incrementAndGet();
      EpochGuard guard = uploader.state;
      synchronized (guard) {
         guard.enabled = false;
         guard.attempts = 0;
         guard.epoch += 1L;
      }
   }
}
