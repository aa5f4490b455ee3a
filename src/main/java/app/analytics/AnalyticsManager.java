/*
 * Coordinates a set of analytics providers, each wrapped in a ProviderSlot that has its own named
 * executor and work queue. prepareAll runs a one-time preparation pass over the QT, UMENG and SLS
 * slots, in that order. initProvider records a slot's initialization result, while submitToken and
 * trackAll queue tasks on slots and then call drain to run them. The flags, the pending token and
 * each slot's queue and failure counts are changed while holding the shared lock object. Provider
 * calls and drain scheduling happen after that lock is released. Failures are counted per slot and
 * result code, and are reported less often as the count grows.
 */
package app.analytics;

import ai.ellalin.lumaq.diagnostics.ImageImportTask;

import app.album.CameraUtils;
import app.album2.DeferredActionRunnable;
import app.camera3.RelightWebClient;
import app.consent.ConsentGate;
import app.image.NativeBridgeHandler;
import app.model.PersonalInfoPolicyStore;
import app.multiframe.MertensBackend;
import app.prefs.SharedPrefsCache;

import java.util.EnumMap;
import java.util.List;

public final class AnalyticsManager {
    public final RelightWebClient eventSink;
    /**
     * Holds one slot per provider id. EnumMap.get returns null for ids whose provider was not
     * passed in, and prepareSlot and submitToken check for that null.
     */
    public final EnumMap<ProviderId, ProviderSlot> slots = new EnumMap<>(ProviderId.class);
    /**
     * Shared with every ProviderSlot through slot.manager.lock, so queue and flag updates on all
     * slots are serialized on this one monitor.
     */
    public final Object lock = new Object();
    public final MertensBackend consentGate;
    /**
     * Set once by prepareAll, so the preparation pass runs at most once.
     */
    public boolean fallbackStarted;
    public boolean started;
    public boolean ready;
    /**
     * Holds only the latest submitted token. A queued QT DispatchTask takes it and clears it.
     */
    public String pendingToken;

    public AnalyticsManager(
            List<AnalyticsProvider> providers,
            MertensBackend consentGate,
            RelightWebClient eventListener,
            com.google.android.material.color.utilities.n_2 executorFactory) {
        this.consentGate = consentGate;
        this.eventSink = eventListener;
        for (var provider : providers) {
            var key = provider.provider();
            // Each provider gets an executor named after its id, for example analytics-QT.
            var executor = app.util.ThreadPools.getNamedExecutor("analytics-" + provider.provider());
            // put returns the slot already stored for the same id, so a second provider reporting
            // the same ProviderId aborts construction.
            if (slots.put(key, new ProviderSlot(this, provider, executor)) != null) {
                throw new IllegalArgumentException("duplicate_analytics_provider");
            }
        }
    }

    /**
     * RuntimeException and LinkageError are swallowed. Other Error types, such as
     * OutOfMemoryError, still propagate to the caller.
     */
    public static void runSafely(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError e) {
            // Exceptions thrown by the action are ignored.
        }
    }

    public void prepareSlot(ProviderSlot slot) {
        if (slot == null) {
            return;
        }
        ProviderCall call = new ProviderCall(slot.provider, 1);
        // The result is kept on the slot as lastResult, and only a failed result is counted and
        // reported.
        slot.lastResult = CameraUtils.createSafely(ResultCode.PREPARATION_FAILED, call);
        if (!slot.lastResult.isSuccess()) {
            reportFailure(slot, slot.lastResult);
        }
    }

    public void prepareAll() {
        synchronized (this.lock) {
            // Checked and set under the lock, so two concurrent callers cannot both start the
            // pass.
            if (this.fallbackStarted) {
                return;
            }
            this.fallbackStarted = true;
        }
        // The order is fixed as QT, then UMENG, then SLS. A missing slot is skipped by the null
        // check in prepareSlot.
        prepareSlot(this.slots.get(ProviderId.QT));
        prepareSlot(this.slots.get(ProviderId.UMENG));
        prepareSlot(this.slots.get(ProviderId.SLS));
    }

    public boolean isReady() {
        synchronized (this.lock) {
            if (!this.ready) {
                return false;
            }
        }
        // The ready flag is read under the lock, and the shared consent flag is read after the
        // lock is released. Both must hold for the method to return true.
        return ConsentGate.consentGiven.get();
    }

    public void initProvider(ProviderSlot slot) {
        InitResult result;
        synchronized (this.lock) {
        }
        var providerInstance = slot.provider;
        // Runs the provider's initialize through a ProviderCall with action 2. slot.ready then
        // mirrors its success, and the outcome goes to the event sink before failures are counted.
        result = CameraUtils.createSafely(ResultCode.INITIALIZATION_FAILED, new ProviderCall(providerInstance, 2));
        slot.ready = result.isSuccess();
        runSafely(new ResultDispatch(this, slot, result, 0));
        reportFailure(slot, result);
    }

    public void reportFailure(ProviderSlot slot, InitResult result) {
        int count;
        if (!result.isSuccess()) {
            var code = result.error;
            synchronized (this.lock) {
                // Counts are kept per slot and per result code, and are capped at 10000. Once a
                // code reaches the cap, further failures with that code are neither counted nor
                // reported.
                count = (int) slot.failures.getOrDefault(code, 0);
                if (count >= 10000) {
                    return;
                }
                count++;
                slot.failures.put(code, count);
            }
            // Report on powers of two and once more when the cap is reached.
            if ((count & count - 1) == 0 || count == 10000) {
                // For example, counts 1, 2, 4 and 8 are reported while 3, 5, 6 and 7 are not.
                // After 8192, the next report is at 10000.
                runSafely(new app.camera.DispatchTask(this, slot, code, count, 5));
            }
        }
    }

    public void submitToken(String verifyToken) {
        ProviderSlot qtSlot = this.slots.get(ProviderId.QT);
        if (qtSlot == null || !(qtSlot.provider instanceof QtProvider)) {
            return;
        }
        // The token is deferred only when the stored accepted policy key differs from the current
        // policy's key and consent has not been given. Either condition failing lets it through.
        if (!PersonalInfoPolicyStore.getPolicyOrDefault().key().equals(SharedPrefsCache.getString("ai.lm.startup_personal_info_guide", "accepted_policy", "")) && !ConsentGate.consentGiven.get()) {
            runSafely(new DeferredActionRunnable(this, 6));
            return;
        }
        synchronized (this.lock) {
            if (!this.started) {
                return;
            }
            // A second call before the queued task runs replaces the token, so that task sends
            // only the newer one. Any extra queued task then finds null and does nothing.
            this.pendingToken = verifyToken;
            qtSlot.queue.add(new DispatchTask(this, qtSlot, 1));
        }
        qtSlot.drain();
    }

    public void trackAll(NativeBridgeHandler event) {
        // The consent read happens outside the lock, so ready is checked again under the lock
        // before any task is queued.
        if (!this.isReady()) {
            return;
        }
        synchronized (this.lock) {
            if (!this.ready) {
                return;
            }
            for (var slot : this.slots.values()) {
                var sampleTimestamp = slot.provider.sampleTime();
                // Providers that return null from sampleTime are skipped. The interface default
                // returns 0 ms, so only providers that override it can opt out.
                if (sampleTimestamp == null) {
                    continue;
                }
                slot.queue.add(new ImageImportTask(19, this, slot, event, sampleTimestamp));
            }
        }
        // Draining happens after the lock is released, because drain takes the same lock itself.
        for (var activeSample : this.slots.values()) {
            activeSample.drain();
        }
    }
}
