/*
 * QT analytics provider that takes the SDK through a fixed sequence. getPrepareResult runs a
 * one-time check and caches it in sdkExecutor, and prepare pre-initializes only if that cached
 * result succeeded. initialize then initializes and enables the SDK once, and track validates
 * event properties before sending. Flags gate each step on the one before it, so calling the steps
 * out of order returns a failure such as NOT_INITIALIZED instead of reaching the SDK. If enabling
 * collection fails, collectionDisabled is set, which blocks initialize, track and token
 * verification.
 */
package app.analytics;

import ai.ellalin.lumaq.diagnostics.MapSupplier;

import app.album.CameraUtils;
import app.image.NativeBridgeHandler;
import app.onboarding.TelemetryPayloadSupplier;
import app.relight.RelightApiClient;

import java.util.Map;

public final class QtProvider implements AnalyticsProvider {
    public volatile boolean collectionDisabled;
    public final RelightApiClient config;
    public volatile boolean collectionEnabled;
    public final io.flutter.plugin.editing.a_2 hostContext;
    public boolean prepareStarted;
    public boolean initTaskStarted;
    public boolean preInitPassed;
    public InitResult sdkExecutor;
    public volatile boolean sdkInitialized;

    public QtProvider(
            RelightApiClient config, io.flutter.plugin.editing.a_2 hostContext) {
    // Starts as a failure, so prepare fails until getPrepareResult has run successfully.
    this.sdkExecutor = new InitResult(ResultCode.PREPARATION_FAILED);
        this.config = config;
        this.hostContext = hostContext;
    }

    @Override
    public InitResult getPrepareResult() {
        // The check runs once, and later calls return the cached result even if it failed.
        if (!this.prepareStarted) {
            this.prepareStarted = true;
            io.flutter.plugin.editing.a_2 hostContext = this.hostContext;
            this.sdkExecutor = CameraUtils.createSafely(ResultCode.PREPARATION_FAILED, new TelemetryPayloadSupplier(hostContext, 14));
        }
        return this.sdkExecutor;
    }

    @Override
    public InitResult initialize() {
        // Requires a successful prepare. Once collection has been disabled, this always answers
        // NOT_INITIALIZED.
        if (this.collectionDisabled || !this.preInitPassed) {
            return new InitResult(ResultCode.NOT_INITIALIZED);
        }
        // Only the first call runs the SDK steps, and later calls report the stored outcome.
        if (this.initTaskStarted) {
            return this.sdkInitialized ? InitResult.SUCCESS : new InitResult(ResultCode.INITIALIZATION_FAILED);
        }
        this.initTaskStarted = true;
        var initResult = CameraUtils.createSafely(ResultCode.INITIALIZATION_FAILED, new ProviderInitTask(this, 1));
        this.sdkInitialized = initResult.isSuccess();
        if (!this.sdkInitialized) {
            return initResult;
        }
        // Enabling is a separate step. If it fails, the SDK stays initialized but collection is
        // disabled for good.
        initResult = CameraUtils.createSafely(ResultCode.COLLECTION_CONTROL_FAILED, new ProviderInitTask(this, 2));
        if (!initResult.isSuccess()) {
            this.collectionDisabled = true;
        }
        this.collectionEnabled = initResult.isSuccess();
        return initResult;
    }

    @Override
    public InitResult prepare() {
        // The endpoint check comes first, so an invalid configuration fails even when the cached
        // prepare result is a success.
        if (!this.config.isValidEndpoint()) {
            return new InitResult(ResultCode.INVALID_CONFIGURATION);
        }
        if (!this.sdkExecutor.isSuccess()) {
            return this.sdkExecutor;
        }
        ProviderInitTask task = new ProviderInitTask(this, 0);
        var result = CameraUtils.createSafely(ResultCode.PREPARATION_FAILED, task);
        this.preInitPassed = result.isSuccess();
        return result;
    }

    @Override
    public ProviderId provider() {
        return ProviderId.QT;
    }

    @Override
    public InitResult track(NativeBridgeHandler nativeEvent) {
        if (sdkInitialized && !collectionDisabled) {
            InitResult error = InitResult.SUCCESS;
            Map properties = (Map) nativeEvent.secondary;
            // Exactly 100 properties is allowed, while 101 gives ATTRIBUTE_LIMIT_EXCEEDED.
            if (properties.size() > 100) {
                error = new InitResult(ResultCode.ATTRIBUTE_LIMIT_EXCEEDED);
            } else {
                for (Object value : properties.values()) {
                    // Only strings and these boxed numeric types pass. A Boolean, a nested map or
                    // a null value gives UNSUPPORTED_ATTRIBUTE_TYPE.
                    if (
                        !(value instanceof String) &&
                        !(value instanceof Integer) &&
                        !(value instanceof Long) &&
                        !(value instanceof Short) &&
                        !(value instanceof Double) &&
                        !(value instanceof Float)
                    ) {
                        error = new InitResult(ResultCode.UNSUPPORTED_ATTRIBUTE_TYPE);
                        break;
                    } else if (
                        (value instanceof Double) && !Double.isFinite((Double) value) ||
                        (value instanceof Float) && !Float.isFinite((Float) value)
                    ) {
                        error = new InitResult(ResultCode.UNSUPPORTED_ATTRIBUTE_TYPE);
                        break;
                    }
                }
            }
            if (error.isSuccess()) {
                // The event is passed to MapSupplier with action 5 only when every value has
                // passed the checks.
                var result = CameraUtils.createSafely(ResultCode.UNEXPECTED_FAILURE, new MapSupplier(this, nativeEvent, 5));
                return result;
            }
            return error;
        }
        return new InitResult(ResultCode.NOT_INITIALIZED);
    }
}
