/*
 * Holds the shared state of one asynchronous model load: a three-argument callback, a ModelFiles
 * result or IOException, status flags, a one-count latch and a CancelFlag. It starts pending, and
 * volatile fields keep flag changes visible across threads.
 */
package app.relight;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.functions.Function3;

public final class AsyncLoadHandle {
    public volatile Function3 callback;
    public volatile IOException error;
    public volatile boolean finished;
    public final CountDownLatch latch;
    public final CancelFlag lock;
    public volatile boolean pending;
    public volatile ModelFiles result;
    public volatile boolean started;

    public AsyncLoadHandle(Function3 callback) {
        this.callback = callback;
        this.latch = new CountDownLatch(1);
        this.lock = new CancelFlag();
        this.pending = true;
    }
}
