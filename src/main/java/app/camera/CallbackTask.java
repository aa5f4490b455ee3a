/*
 * A Runnable whose constructor picks one of two jobs: a range worker of a parallel job, or a
 * preview restart. The fields are typed Object and cast back in run according to mode, so each
 * constructor's assignments must match those casts.
 */
package app.camera;

import android.view.TextureView;

import app.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Either restarts the camera preview off the caller's thread (mode 0) or runs one range of a parallel
 * task and counts down its latch (mode 1).
 */
public final class CallbackTask implements Runnable {
  public final int mode;
  public final int index;
  public final int limit;
  public final Object owner;
  public final Object callback;
  public final Object latch;

  /**
   * In a range worker, owner holds the shared first-failure slot, callback the work and latch the
   * CountDownLatch that each run counts down once.
   */
  public CallbackTask(final int idx,
    final int end,
    final AtomicReference<Throwable> failure,
    final androidx.compose.runtime.g_2 work,
    final CountDownLatch done) {
    mode = 1;
    index = idx;
    limit = end;
    owner = failure;
    callback = work;
    latch = done;
  }
/**
 * mode is always 0 here. The int arguments go to index and limit and the string to latch, and all
 * three are later passed to reopenCameraDevice.
 */
public CallbackTask(CameraController owner, TextureView view, int mode, int reason, String releaseBeforeReopen) {
      this.mode = 0;
      this.owner = owner;
      this.callback = view;
      this.index = mode;
      this.limit = reason;
      this.latch = releaseBeforeReopen;
   }

    @SuppressWarnings("unchecked")
    @Override
    public final void run() {
      if (mode == 1) {
        AtomicReference<Throwable> failure = (AtomicReference<Throwable>) owner;
        androidx.compose.runtime.g_2 work = (androidx.compose.runtime.g_2) this.callback;
        try {
            // An empty range (index >= limit) does no work, yet the finally block still counts the
            // latch down.
            if (index < limit) {
                try {
                    // A range starting after another range has already failed skips its work.
                    if (failure.get() == null) {
                        work.invoke(index, limit);
                    }
                } catch (Throwable error) {
                    // Keep only the first failure reported by any range.
                    while (!failure.compareAndSet(null, error) && failure.get() == null) {
                    }
                }
            }
        } finally {
            ((CountDownLatch) latch).countDown();
        }
      } else {
          CameraController owner = (CameraController) this.owner;
          String reason = (String) latch;

          try {
             // A RuntimeException from the reopen ends the restart with release_failed and is
             // logged, not thrown on this thread.
             owner.reopenCameraDevice((TextureView) callback, index, limit, reason, 0L);
          } catch (RuntimeException error) {
             owner.finishRestartPreview("release_failed");
             Logger.error("CameraManagerHelper", "restartPreviewAsync: release failed, reason=".concat(reason), error);
          }
      }
    }
}
