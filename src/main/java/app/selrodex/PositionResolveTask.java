/*
 * Resolves the operation position for one request key by trying the memory cache, then the cache
 * file, then the network, and traces each step through spans. A file hit's handoff to the pipeline
 * and the network write-back each go through repository.runIfCurrent. They run only while
 * requestId is still the current generation and the key still matches, and a stale request ends
 * with the hidden state. Each path that gets past the optional early check ends by posting
 * outgoing, with requestId and key, to the main thread.
 */
package app.selrodex;

import ai.ellalin.lumaq.diagnostics.ImageImportTask;
import ai.ellalin.lumaq.diagnostics.MapSupplier;
import ai.ellalin.network.camera.CameraSelroDexResponse;

import android.util.AtomicFile;

import app.camera.ValueRegistry;
import app.camera3.DispatchTask;
import app.camera3.TaskRunnable;
import app.devicemodel.RelightSyncHelper;
import app.image.NativeBridgeHandler;
import app.relight.SelroDexClient;
import app.util.ThreadPools;

import diagnostics.TraceSpan;
import diagnostics.Tracer;

import io.flutter.plugin.editing.a_2;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public final class PositionResolveTask implements Callable {
    /**
     * 1 enables the memory and file cache lookups. Any other value goes straight to the network.
     */
    public final int mode;
    public final PositionRepository repository;
    public final boolean checkSession;
    public final long requestId;
    public final CacheKey key;

    public PositionResolveTask(PositionRepository repository, boolean checkSession, long requestId, CacheKey key, int mode) {
        this.repository = repository;
        this.checkSession = checkSession;
        this.requestId = requestId;
        this.key = key;
        this.mode = mode;
    }

    @Override
    public final Object call() {
        a_2 outgoing;
        PositionRepository repo = this.repository;
        boolean checkSession = this.checkSession;
        long requestId = this.requestId;
        CacheKey requestKey = this.key;
        // When checkSession is set, a request that is already stale stops here and posts nothing.
        if (checkSession) {
            boolean current = repo.runIfCurrent(requestId, requestKey, new DispatchTask(repo, requestKey, 28));
            if (!current) {
                return null;
            }
        }
        RelightSyncHelper pipeline = repo.pipeline;
        // Kind 2 supplies only base fields for the resolve span.
        TraceSpan span = Tracer.start(PositionEvents.resolveSpec, new FailureLogSupplier(requestKey, 2));
        Instant now = Instant.now();
        // Fallback state for stale requests and failures.
        PositionHidden hidden = PositionHidden.INSTANCE;
        resolve:
        {
            if (this.mode == 1) {
                ValueRegistry valueRegistry = (ValueRegistry) pipeline.holder;
                ConcurrentHashMap concurrentHashMap = valueRegistry.entries;
                CacheEntry fresh = (CacheEntry) concurrentHashMap.get(requestKey);
                if (fresh != null) {
                    int i = fresh.ttlSeconds;
                    if (i > 0) {
                        // An entry expires ttl seconds after its cache time. With ttl 300 and
                        // cachedAtMillis 1_000_000 it expires at 1_300_000 ms. Multiplying by
                        // 1000L widens to long before the add, so a large ttl does not overflow
                        // int.
                        long cacheExpiryMs = i * 1000L + fresh.cachedAtMillis;
                        long nowMs = now.toEpochMilli();
                        if (nowMs >= cacheExpiryMs) {
                            // Two-argument remove deletes only if the key still maps to this
                            // entry, so an entry stored meanwhile is kept.
                            concurrentHashMap.remove(requestKey, fresh);
                            fresh = null;
                        }
                    } else {
                        concurrentHashMap.remove(requestKey, fresh);
                        fresh = null;
                    }
                }
                if (fresh != null) {
                    outgoing = RelightSyncHelper.createTextInput(span, requestKey, fresh, "memory_cache", "hit", now);
                    break resolve;
                }
                CacheFileStore cacheStore = (CacheFileStore) pipeline.store;
                AtomicFile cacheFile = cacheStore.fileFor(requestKey);
                CacheEntry persisted = null;
                // With no file there is no persisted hit, and control falls through to the
                // network.
                if (cacheFile.getBaseFile().isFile()) {
                    // Any unreadable, mismatched or expired cache file is removed
                    try {
                        byte[] bytes = cacheFile.readFully();
                        String cacheText = new String(bytes, StandardCharsets.UTF_8);
                        CacheFileJson cacheJson = CacheFileStore.GSON.fromJson(cacheText, CacheFileJson.class);
                        if (cacheJson == null || cacheJson.responseJson == null || cacheJson.locale == null) {
                            cacheFile.delete();
                        } else {
                            String cacheEnv = cacheJson.environment;
                            // The file is shared per environment, so a stored environment, schema
                            // or locale that differs from the request's is deleted rather than
                            // reused.
                            if (cacheEnv == null || !requestKey.environment.key.equals(cacheEnv) || 1 != cacheJson.schemaVersion || !requestKey.locale.equals(cacheJson.locale)) {
                                cacheFile.delete();
                            } else {
                                PositionResult cachedResult = SelroDexParser.parse(cacheJson.responseJson);
                                int ttl = cacheJson.ttlSeconds;
                                // The stored ttl must equal the ttl inside the stored response. A
                                // mismatch discards the file.
                                if (cachedResult.ttlSeconds != ttl) {
                                    cacheFile.delete();
                                } else {
                                    CacheEntry entry = new CacheEntry(cacheJson.responseJson, cacheJson.cachedAtMillis, ttl, requestKey, cachedResult);
                                    // Same expiry rule as the memory cache: a non-positive ttl, or
                                    // a time at or past the expiry, deletes the file.
                                    if (ttl > 0 && now.toEpochMilli() < ttl * 1000L + cacheJson.cachedAtMillis) {
                                        persisted = entry;
                                    } else {
                                        cacheFile.delete();
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        // Read errors, JSON errors and the IllegalArgumentException from
                        // SelroDexParser.parse all delete the file and continue to the network.
                        cacheFile.delete();
                    }
                }
                if (persisted != null) {
                    // A file hit is handed to the pipeline only while the request is current.
                    // Otherwise the span is cancelled and the outcome is hidden.
                    if (!repo.runIfCurrent(requestId, requestKey, new DispatchTask(pipeline, persisted, 27))) {
                        span.cancel();
                        outgoing = new a_2(hidden, 11);
                        break resolve;
                    }
                    outgoing = RelightSyncHelper.createTextInput(span, requestKey, persisted, "persistent_cache", "hit", now);
                    break resolve;
                }
            }
            // Kind 4 falls to the default branch of FailureLogSupplier, which gives base fields.
            TraceSpan refreshSpan = Tracer.start(PositionEvents.refreshSpec, new FailureLogSupplier(requestKey, 4));
            try {
                NativeBridgeHandler response = ((SelroDexClient) pipeline.resource).fetchPosition(requestKey);
                // toResult throws IllegalArgumentException on any contract breach, which the first
                // catch reports as contract_failure.
                PositionResult result = SelroDexParser.toResult((CameraSelroDexResponse) response.secondary);
                int ttlSeconds = result.ttlSeconds;
                Instant fetchedAt = Instant.now();
                // A non-positive ttl means the result is not cached and is reported as hidden with
                // not_cacheable.
                if (ttlSeconds <= 0) {
                    refreshSpan.complete(new MapSupplier(requestKey, result, 3));
                    fetchedAt.toEpochMilli();
                    PositionState state;
                    if (ttlSeconds > 0) {
                        state = result.stateAt(fetchedAt);
                    } else {
                        state = hidden;
                    }
                    span.complete(new PositionResultLogSupplier(requestKey, "network", "not_cacheable", result, state));
                    outgoing = new a_2(state, 11);
                    break resolve;
                }
                String resultJson = (String) response.primary;
                long cachedAt = fetchedAt.toEpochMilli();
                int ttl = result.ttlSeconds;
                CacheEntry entry = new CacheEntry(resultJson, cachedAt, ttl, requestKey, result);
                // One-element array that lets the write-back task report back to this method and
                // to the log supplier. It stays false unless that task sets it.
                boolean[] writeFlag = new boolean[]{false};
                ImageImportTask writeBackTask = new ImageImportTask(17, pipeline, requestKey, writeFlag, entry);
                // If the request has gone stale, the write-back does not run and both spans are
                // cancelled.
                if (!repo.runIfCurrent(requestId, requestKey, writeBackTask)) {
                    refreshSpan.cancel();
                    span.cancel();
                    outgoing = new a_2(hidden, 11);
                    break resolve;
                }
                // State is computed at the fetch time, so an effective time still in the future
                // yields hidden.
                PositionState state = result.stateAt(fetchedAt);
                refreshSpan.complete(new NetworkResultLogSupplier(requestKey, writeFlag, result, state));
                String cacheResult = writeFlag[0] ? "stored" : "write_failed";
                outgoing = RelightSyncHelper.createTextInput(span, requestKey, entry, "network", cacheResult, fetchedAt);
                break resolve;
            } catch (IllegalArgumentException exception) {
                refreshSpan.fail("contract_failure");
                span.complete(new FailureLogSupplier(requestKey, 0));
                outgoing = new a_2(hidden, 11);
            } catch (Exception exception) {
                refreshSpan.fail("network_failure");
                span.complete(new FailureLogSupplier(requestKey, 1));
                outgoing = new a_2(hidden, 11);
            }
        }
        // Failures are posted as well, so the main thread gets an outcome for every request that
        // got this far.
        ThreadPools.postToMain(new TaskRunnable(repo, requestId, requestKey, outgoing, 6));
        // The Callable's return value is always null.
        return null;
    }
}
