package threads

import java.util.concurrent.ThreadFactory

/** Names the threads of a cached worker pool in creation order: "pool-worker-0", "pool-worker-1", ... */
class PoolThreadFactory : ThreadFactory {
    @JvmField
    var threadCount = 0

    @Synchronized
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, "pool-worker-" + threadCount++)
}
