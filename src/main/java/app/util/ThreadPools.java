/*
 * Shared execution helpers: single-thread executors looked up by name, a general worker pool, a
 * delayed-task pool, the main-looper handler and one dedicated handler thread. Tasks given the
 * same name to executeNamed run one at a time in submission order on that name's executor.
 * executeOnPool spreads unrelated work over several threads. Everything is created on first call
 * and nothing is shut down here.
 */
package app.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executors and handlers are created lazily on first use and kept for the life of the process;
 * only the two named maps and the worker pool are accessed under a lock.
 */
public abstract class ThreadPools {

    public static ThreadPoolExecutor workerPool;
    public static final HashMap namedExecutors = new HashMap(10);
    public static Handler mainHandler;
    public static ScheduledThreadPoolExecutor scheduledPool;
    public static final HashMap namedHandlers = new HashMap(10);

    public static ThreadPoolExecutor getNamedExecutor(String name) {
        synchronized (namedExecutors) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) namedExecutors.get(name);
            if (executor == null) {
                // One core and one maximum thread with an unbounded queue; since core timeout is
                // allowed, an idle thread exits after 30 s and a later task starts a fresh one.
                executor = new ThreadPoolExecutor(1, 1, 30000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
                executor.allowCoreThreadTimeOut(true);
                namedExecutors.put(name, executor);
            }
            return executor;
        }
    }

    public static boolean postToMain(Runnable task) {
        // Returns the Handler's result, which is false when the task could not be queued.
        return getMainHandler().post(task);
    }

    public static boolean postToMainDelayed(Runnable task, long delayMillis) {
        return getMainHandler().postDelayed(task, delayMillis);
    }

    public static void removeMainCallbacks(Runnable task) {
        getMainHandler().removeCallbacks(task);
    }

    public static synchronized void executeOnPool(Runnable task) {
        if (workerPool == null) {
            // With an unbounded queue the pool adds threads beyond its four core threads only when
            // the queue is full, so tasks wait in the queue once four threads are busy.
            workerPool = new ThreadPoolExecutor(4, 8, 30000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
            workerPool.allowCoreThreadTimeOut(true);
        }
        workerPool.execute(task);
    }

    public static ScheduledFuture<?> scheduleDelayed(Runnable task, long delayMillis) {
        if (scheduledPool == null) {
            // Four core threads run the delayed tasks; the returned future can cancel a task
            // before it runs.
            scheduledPool = new ScheduledThreadPoolExecutor(4);
            scheduledPool.allowCoreThreadTimeOut(true);
        }
        return scheduledPool.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static Handler getGpuHandler() {
        synchronized (namedHandlers) {
            // The thread name is also the map key, so every caller shares one HandlerThread
            // started on the first request.
            Handler handler = (Handler) namedHandlers.get("face-landmarker-gpu");
            if (handler == null) {
                HandlerThread thread = new HandlerThread("face-landmarker-gpu");
                thread.start();
                handler = new Handler(thread.getLooper());
                namedHandlers.put("face-landmarker-gpu", handler);
            }
            return handler;
        }
    }

    public static void executeNamed(String name, Runnable task) {
        getNamedExecutor(name).execute(task);
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
