/*
 * Polls a file lock in the no-backup files directory until it can be taken or a deadline passes,
 * then completes the future with TRUE or FALSE. A task with a nonzero mode only moves the work
 * onto the named drain executor as a mode 0 task. Mode 0 makes one attempt and, on failure before
 * the deadline, schedules a mode 1 task 100 ms later, so each retry hops back to the drain
 * executor.
 */
package analytics.sls;

import ai.ellalin.lumaq.analytics.sls.SlsAnalyticsUploadService;

import android.content.Context;
import android.os.SystemClock;

import app.util.ThreadPools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.CompletableFuture;

public final class LockProbeTask implements Runnable {

   public final CompletableFuture future;
   public final ContractLoader owner;
   public final long deadlineMillis;
   public final int mode;

   public LockProbeTask(ContractLoader owner, CompletableFuture future, long deadlineMillis, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.future = future;
      this.deadlineMillis = deadlineMillis;
   }

   public void run() {
      if (this.mode != 0) {
         ThreadPools.executeNamed("analytics.sls.drain", new LockProbeTask(this.owner, this.future, this.deadlineMillis, 0));
      } else {
         ContractLoader owner = this.owner;
         CompletableFuture future = this.future;
         // the lock can be taken once no other process holds it
         try {
            Context context = (Context)owner.appContext;
            int version = SlsAnalyticsUploadService.VERSION;
            File lockFile = new File(context.getNoBackupFilesDir(), "sls_analytics.lock");

            try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw")) {
               // tryLock returns null when another program holds the lock; a lock it does get is
               // released at once, because only its availability is tested.
               FileLock lock = file.getChannel().tryLock();
               if (lock != null) {
                  lock.release();
                  future.complete(Boolean.TRUE);
                  return;
               }
            }
         } catch (IOException | OverlappingFileLockException e) {
         }

         // An IOException or an OverlappingFileLockException, which is thrown when this process
         // already holds a lock on the file, is treated like a busy lock and reaches this deadline
         // check.
         long elapsedRealtime = SystemClock.elapsedRealtime();
         long deadlineMillis = this.deadlineMillis;
         // The deadline must be on the elapsedRealtime clock; one that has already passed
         // completes FALSE after a single attempt.
         if (elapsedRealtime >= deadlineMillis) {
            future.complete(Boolean.FALSE);
         } else {
            ThreadPools.scheduleDelayed(new LockProbeTask(owner, future, deadlineMillis, 1), 100L);
         }
      }
   }
}
