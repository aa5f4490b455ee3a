/*
 * Process-wide holder of the operation position state for the settings screen. refresh builds a
 * key from the current environment and language, bumps a generation counter under a lock and runs
 * a resolve task on a thread pool. That task later calls runIfCurrent, so only work for the latest
 * generation and key runs those steps. publish stores a state and pushes it to each registered
 * listener's activity.
 */
package app.selrodex;

import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;

import android.content.Context;

import app.camera.ValueRegistry;
import app.devicemodel.RelightSyncHelper;
import app.platform.InsetsPaddingListener;
import app.relight.SelroDexClient;
import app.relight.debug.ActivityHolder;
import app.relight.debug.RuntimeEnvironment;
import app.util.ThreadPools;

import locale.LocaleUtils;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.FutureTask;

public final class PositionRepository {
    /**
     * Volatile so that the unlocked first read in getInstance sees a fully constructed repository.
     */
    public static volatile PositionRepository instance;
    public final Object lock;
    public final CopyOnWriteArraySet listeners;
    public final RelightSyncHelper pipeline;
    public final ValueRegistry memoryCache;
    public final CacheFileStore fileStore;
    public CacheKey key;
    public FutureTask inflight;
    /**
     * Incremented on each accepted refresh. A task carrying an older value is stale.
     */
    public long generation;
    /**
     * Volatile so that reads on other threads see the latest published state. It starts as hidden.
     */
    public volatile PositionState state;

    public PositionRepository(Context context) {
        this.lock = new Object();
        this.listeners = new CopyOnWriteArraySet();
        this.state = PositionHidden.INSTANCE;
        // Only the application context is passed on to the client and the file store.
        Context applicationContext = context.getApplicationContext();
        this.memoryCache = new ValueRegistry(1);
        this.fileStore = new CacheFileStore(applicationContext);
        SelroDexClient client = new SelroDexClient(applicationContext);
        InsetsPaddingListener executor = new InsetsPaddingListener(8);
        RelightSyncHelper relightSyncHelper = new RelightSyncHelper();
        // The resolve task casts holder, store and resource back to ValueRegistry, CacheFileStore
        // and SelroDexClient, so these assignments must keep those types.
        relightSyncHelper.holder = this.memoryCache;
        relightSyncHelper.store = fileStore;
        relightSyncHelper.resource = client;
        this.pipeline = relightSyncHelper;
    }

    public static PositionRepository getInstance(Context context) {
        PositionRepository positionRepository = instance;
        if (positionRepository != null) {
            return positionRepository;
        }
        // Second check inside the class lock stops two racing threads from each creating an
        // instance.
        synchronized (PositionRepository.class) {
            PositionRepository positionRepository2 = instance;
            if (positionRepository2 != null) {
                return positionRepository2;
            }
            PositionRepository positionRepository3 = new PositionRepository(context);
            instance = positionRepository3;
            return positionRepository3;
        }
    }

    /**
     * Runs runnable while holding lock, but only if job equals the current generation and cacheKey
     * equals the current key, and returns whether it ran. For example, a task started at
     * generation 3 gets false once a later refresh has moved generation to 4. Holding the lock
     * means refresh cannot switch key or generation partway through the runnable.
     */
    public final boolean runIfCurrent(long job, CacheKey cacheKey, Runnable runnable) {
        synchronized (this.lock) {
            if (job != this.generation || !cacheKey.equals(this.key)) {
                return false;
            }
            runnable.run();
            return true;
        }
    }

    /**
     * Starts a resolve for the current environment and app language, unless one for that key is
     * still in flight. Each start takes a new generation, so an older result is dropped.
     */
    public final void refresh() {
        CacheKey cacheKey = new CacheKey(RuntimeEnvironment.current(), LocaleUtils.languageTag());
        FutureTask task;
        synchronized (this.lock) {
            // An equal key with a task still recorded as inflight is left alone, while a different
            // key supersedes it.
            if (this.inflight != null && cacheKey.equals(this.key)) {
                return;
            }
            this.key = cacheKey;
            this.generation++;
            // checkSession is false and mode is 1, so the task skips the initial currency check
            // and consults the memory and file caches before the network.
            task = new FutureTask(new PositionResolveTask(this, false, this.generation, cacheKey, 1));
            this.inflight = task;
        }
        // Submitted after leaving the lock, so the lock is not held while handing work to the
        // pool.
        ThreadPools.executeOnPool(task);
    }

    public final void publish(PositionState state) {
        // State is stored before listeners are called, so a listener reading state sees the new
        // value. The CopyOnWriteArraySet iterates a snapshot, so listeners may be added or removed
        // during the loop.
        this.state = state;
        for (ActivityHolder holder : (CopyOnWriteArraySet<ActivityHolder>) this.listeners) {
            LumaQSettingsActivity activity = holder.activity;
            activity.renderServiceEntry(state);
        }
    }
}
