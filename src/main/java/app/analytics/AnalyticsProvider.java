/*
 * Defines the contract that each analytics backend implements: a fixed ProviderId, prepare and
 * initialize steps, event tracking and the prepare result. The defaults make prepare succeed and
 * give a 0 ms sample time, so events are queued for the provider. trackAt ignores the time and
 * calls track.
 */
package app.analytics;

import app.image.NativeBridgeHandler;

public interface AnalyticsProvider {
    ProviderId provider();
    default InitResult prepare() {
        return InitResult.SUCCESS;
    }
    InitResult initialize();
    InitResult track(NativeBridgeHandler nativeBridgeHandler);
    default ElapsedTime sampleTime() {
        return new ElapsedTime(0L);
    }
    default InitResult trackAt(NativeBridgeHandler nativeBridgeHandler, ElapsedTime elapsedTime) {
        return track(nativeBridgeHandler);
    }
    default void onSampleTime(ElapsedTime elapsedTime) {
    }
    default void onStop() {
    }
    InitResult getPrepareResult();
}
