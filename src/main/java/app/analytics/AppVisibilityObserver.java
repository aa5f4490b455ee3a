/*
 * Ties analytics upload to app visibility through lifecycle callbacks. onStart posts a
 * SessionTimerTask with kind 1 on the uploader, which enables uploads and schedules one after 5000
 * ms. onStop posts a deferred action built on this observer, with kind 4, to the main thread.
 */
package app.analytics;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import analytics.sls.SlsUploader;

import app.album2.DeferredActionRunnable;
import app.util.ThreadPools;

public final class AppVisibilityObserver implements DefaultLifecycleObserver {
    public final RelightMaterialQnnRunner cancellationSignal;

    public AppVisibilityObserver(final RelightMaterialQnnRunner appAnalyticsQueue) {
        super();
        this.cancellationSignal = appAnalyticsQueue;
    }

    @Override
    public final void onStart(final LifecycleOwner owner) {
        // The runner's lock field holds the uploader that the start task acts on.
        final SlsUploader n = (SlsUploader) this.cancellationSignal.lock;
        SlsUploader.postState(new SessionTimerTask(n, 1));
    }

    @Override
    public final void onStop(final LifecycleOwner lifecycleOwner) {
        ThreadPools.postToMain(new DeferredActionRunnable(this, 4));
    }
}
