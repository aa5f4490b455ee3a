/*
 * Runs one of three deferred jobs, chosen by kind, with target, flag, timestamp and future holding
 * whatever that job needs. Kind 0 checks that a vision tracker is still on the same generation. If
 * it is, it can reschedule the tracker's timeout and pass a tracking result to the frame listener.
 * Kind 1 loads the control state and drains analytics, handing completion to a retry callback. Any
 * other kind returns upload credentials through the future, reusing the cache while it has enough
 * life left and otherwise fetching and caching new ones. In that branch each path completes the
 * future once, with a result code rather than a thrown exception.
 */
package app.camera4;

import ai.ellalin.network.camera.CameraApiEndpoints;
import ai.ellalin.network.camera.CameraLogStsCredentialsResponse;
import ai.ellalin.network.camera.CameraLogStsCredentialsValidator;

import android.os.Handler;
import android.os.SystemClock;

import analytics.sls.SlsUploader;
import analytics.sls.CachedCredentials;
import analytics.sls.CredentialsProvider;
import analytics.sls.OwnerEpoch;
import analytics.sls.RetryCompletion;
import analytics.sls.UploadResult;

import app.camera3.CameraFrameHandler;
import app.multiframe.MertensBackend;
import app.relight.debug.CameraApiClients;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public final class CredentialTask implements Runnable {
    /**
     * The five fields are untyped slots whose meaning depends on kind; run casts target and future
     * to the types that kind expects, so a mismatched pair fails with ClassCastException.
     */
    public final boolean flag;
    public final Object future;
    public final int kind;
    public final Object target;
    public final long timestamp;

    /**
     * Fixes kind at 2, so run always takes the credentials branch; flag forces a refresh and
     * timestamp is the epoch the request belongs to.
     */
    public CredentialTask(CredentialsProvider credentialsProvider, long timestamp, CompletableFuture completableFuture, boolean flag) {
        this.kind = 2;
        this.target = credentialsProvider;
        this.timestamp = timestamp;
        this.future = completableFuture;
        this.flag = flag;
    }

    /**
     * Lets the caller pick kind; target and future must match the types run casts them to for that
     * kind.
     */
    public CredentialTask(Object target, boolean flag, long timestamp, Object future, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.timestamp = timestamp;
        this.future = future;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                VisionTracker visionTracker = (VisionTracker) this.target;
                boolean reschedule = this.flag;
                long generation = this.timestamp;
                StarCollageVisionTracking collageVisionTracking = (StarCollageVisionTracking) this.future;
                boolean current;
                Long pending;
                // Started, tracking, generation and pending timestamp are read together under the
                // tracker's lock, so the task compares against one consistent snapshot; if the
                // tracker has moved on, nothing happens.
                synchronized (visionTracker.lock) {
                    current = visionTracker.started && visionTracker.tracking && visionTracker.generation == generation && (pending = visionTracker.pendingTimestamp) != null && pending.longValue() == generation;
                }
                if (current) {
                    // Removes the tracker's recorded timeout and posts a new kind 2 TimeoutTask
                    // for this generation 1200 ms ahead, so the earlier one no longer fires.
                    if (reschedule) {
                        Handler handler = visionTracker.mainHandler;
                        Runnable runnable = visionTracker.pendingFrame;
                        if (runnable != null) {
                            handler.removeCallbacks(runnable);
                        }
                        visionTracker.pendingFrame = new TimeoutTask(visionTracker, generation, 2);
                        handler.postDelayed(visionTracker.pendingFrame, 1200);
                    }
                    CameraFrameHandler cameraFrameHandler = visionTracker.frameListener;
                    if (cameraFrameHandler != null) {
                        cameraFrameHandler.invoke(collageVisionTracking);
                        return;
                    }
                }
                return;
            }
            case 1: {
                SlsUploader appLifecycleObserver = (SlsUploader) this.target;
                boolean flag = this.flag;
                long epoch = this.timestamp;
                CompletableFuture completableFuture = (CompletableFuture) this.future;
                OwnerEpoch loadControlState = MertensBackend.loadControlState();
                // Active only when the caller asked for it and the loaded state names ACTIVE as
                // owner; RetryCompletion receives both this decision and the state.
                boolean active = flag && "ACTIVE".equals(loadControlState.owner);
                ((CompletionStage) appLifecycleObserver.stsClient.drainAnalytics(Long.MAX_VALUE)).whenComplete(new RetryCompletion(appLifecycleObserver, epoch, completableFuture, active, loadControlState));
                return;
            }
            default: {
                long epoch = this.timestamp;
                CompletableFuture completableFuture2 = (CompletableFuture) this.future;
                boolean forceRefresh = this.flag;
                CredentialsProvider credentialsProvider = (CredentialsProvider) this.target;
                // A request whose epoch is no longer current fails with code 10 without touching
                // the cache or the network.
                if (credentialsProvider.state.isCurrent(epoch)) {
                    synchronized (credentialsProvider) {
                        // The cache serves only requests that do not force a refresh and share the
                        // epoch it was filled under; the check holds the provider's monitor, the
                        // same one the write below uses.
                        if (!forceRefresh && credentialsProvider.cachedAt == epoch) {
                            CachedCredentials cached = credentialsProvider.cached;
                            // Reuse cached credentials that stay valid for at least two more minutes
                            if (cached != null && cached.expiryMillis - SystemClock.elapsedRealtime() >= 120000) {
                                completableFuture2.complete(UploadResult.success(credentialsProvider.cached));
                                return;
                            }
                        }
                    }
                    try {
                        // Time is taken before the request, and the validator's result is added to
                        // it as a duration; e.g. start 1,000,000 plus 900,000 gives expiry
                        // 1,900,000 on the elapsed-realtime clock.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        CameraLogStsCredentialsResponse cameraLogStsCredentialsResponse = (CameraLogStsCredentialsResponse) CameraApiClients.getClient(credentialsProvider.appContext).executeEnvelope(CameraApiEndpoints.logStsCredentials(), CameraLogStsCredentialsResponse.class);
                        long expiryMillis = elapsedRealtime + CameraLogStsCredentialsValidator.validate(cameraLogStsCredentialsResponse, System.currentTimeMillis());
                        CachedCredentials credentials = new CachedCredentials(cameraLogStsCredentialsResponse, expiryMillis);
                        // The epoch is checked again after the network call because it may have
                        // changed during the fetch; a stale result is dropped with code 10 and not
                        // cached.
                        synchronized (credentialsProvider) {
                            if (!credentialsProvider.state.isCurrent(epoch)) {
                                completableFuture2.complete(UploadResult.failure(10));
                                return;
                            }
                            // A fresh credential with under two minutes left fails with code 6 and
                            // is not cached; e.g. expiry 1,100,000 at now 1,000,000 leaves only
                            // 100,000 ms.
                            if (expiryMillis - SystemClock.elapsedRealtime() < 120000) {
                                completableFuture2.complete(UploadResult.failure(6));
                                return;
                            }
                            credentialsProvider.cached = credentials;
                            credentialsProvider.cachedAt = epoch;
                        }
                        completableFuture2.complete(UploadResult.success(credentials));
                        return;
                    } catch (IllegalArgumentException e) {
                        completableFuture2.complete(UploadResult.failure(6));
                        return;
                    } catch (Exception e2) {
                        completableFuture2.complete(UploadResult.failure(5));
                        return;
                    }
                }
                completableFuture2.complete(UploadResult.failure(10));
                return;
            }
        }
    }
}
