/*
 * UMENG analytics provider with a one-time initialization. Tracking is allowed only after
 * initialization has succeeded, and its prepare result is always success.
 */
package app.analytics;

import app.album.CameraUtils;
import app.image.NativeBridgeHandler;
import app.onboarding.TelemetryPayloadSupplier;
import app.relight.RelightApiClient;

import ai.ellalin.lumaq.diagnostics.MapSupplier;

public final class UmengProvider implements AnalyticsProvider {
    public final RelightApiClient config;
    public final ScrollPhase bridge;
    public volatile boolean initStarted;
    public volatile boolean initialized;

    public UmengProvider(RelightApiClient relightApiClient, ScrollPhase umengBridgeFactory) {
        this.config = relightApiClient;
        this.bridge = umengBridgeFactory;
    }

    @Override
    public ProviderId provider() {
        return ProviderId.UMENG;
    }

    @Override
    public synchronized InitResult initialize() {
        // synchronized together with initStarted makes the setup run once. A concurrent caller
        // waits and then gets the stored outcome, and a failed setup is never retried.
        if (this.initStarted) {
            return this.initialized ? InitResult.SUCCESS : new InitResult(ResultCode.INITIALIZATION_FAILED);
        }
        this.initStarted = true;
        InitResult create = CameraUtils.createSafely(ResultCode.INITIALIZATION_FAILED, new TelemetryPayloadSupplier(this, 15));
        this.initialized = create.isSuccess();
        return create;
    }

    @Override
    public InitResult track(NativeBridgeHandler nativeBridgeHandler) {
        // Events are refused with NOT_INITIALIZED until initialize has succeeded.
        if (!this.initialized) {
            return new InitResult(ResultCode.NOT_INITIALIZED);
        }
        return CameraUtils.createSafely(ResultCode.UNEXPECTED_FAILURE, new MapSupplier(this, nativeBridgeHandler, 7));
    }

    @Override
    public InitResult getPrepareResult() {
        return InitResult.SUCCESS;
    }
}
