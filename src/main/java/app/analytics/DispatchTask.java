/*
 * Runnable queued on a provider slot. Action 0 runs the manager's provider initialization, and any
 * other action sends the token left by submitToken to the QT provider and reports the outcome.
 */
package app.analytics;

import ai.ellalin.lumaq.diagnostics.MapSupplier;

import app.album.CameraUtils;


public final class DispatchTask implements Runnable {
    public final int action;
    public final ProviderSlot slot;
    public final AnalyticsManager manager;

    public DispatchTask(AnalyticsManager manager, ProviderSlot slot, int action) {
        this.action = action;
        this.manager = manager;
        this.slot = slot;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                this.manager.initProvider(this.slot);
                return;
            }
        }
        AnalyticsManager manager = this.manager;
        ProviderSlot slot = this.slot;
        String token;
        // The token is read and cleared under the lock, so each submitted token is consumed by one
        // task at most.
        synchronized (manager.lock) {
            token = manager.pendingToken;
            manager.pendingToken = null;
        }
        if (token != null) {
            // The cast relies on submitToken queuing this task only for a slot whose provider is a
            // QtProvider.
            QtProvider qtProvider = (QtProvider) slot.provider;
            // Unless the SDK is initialized and collection is on, the result is
            // VERIFICATION_REJECTED and the SDK is not called.
            InitResult result = qtProvider.sdkInitialized && !qtProvider.collectionDisabled
                    ? CameraUtils.createSafely(ResultCode.VERIFICATION_REJECTED, new MapSupplier(qtProvider, token, 6))
                    : new InitResult(ResultCode.VERIFICATION_REJECTED);
            AnalyticsManager.runSafely(new app.update.DispatchTask(manager, result, 2));
            manager.reportFailure(slot, result);
        }
    }
}
