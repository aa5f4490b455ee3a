package app.relight;

import ai.ellalin.lumaq.relight.RelightCancellationSignal;

import app.camera3.RelightBridge;
import app.util.Logger;

import kotlin.Result;

public final class ResultCallback implements Runnable {
    public final int kind;
    public final RelightWebBridge session;
    public final Object result;
    public final String key;

    public ResultCallback(RelightWebBridge relightWebBridge, Object obj, String str, int i) {
        this.kind = i;
        this.session = relightWebBridge;
        this.result = obj;
        this.key = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 reports auto lighting invalidation and any other kind reports persistence; both
        // follow the same flow.
        switch (this.kind) {
            case 0:
                RelightCancellationSignal relightCancellationSignal = this.session.cancellationSignal;
                RelightBridge relightBridge = this.session.onAutoLightingInvalidationResolved;
                // Once cancelled, the bridge is never called, not even to report a failure.
                if (relightCancellationSignal.cancelled.get()) {
                    return;
                }
                // A Result is either a success or a failure, so exactly one bridge call happens:
                // TRUE with an empty message, or FALSE with the error text.
                if (Result.isSuccess_impl(this.result)) {
                    relightBridge.invoke(this.key, Boolean.TRUE, "");
                }
                Throwable error = Result.exceptionOrNull_impl(this.result);
                if (error != null) {
                    Logger.error("LmLightBridge", "invalidate Web auto lighting cache failed.", error);
                    Boolean bool = Boolean.FALSE;
                    String message = error.getMessage();
                    // A null exception message is replaced by a fixed fallback, so the bridge
                    // never gets null.
                    relightBridge.invoke(this.key, bool, message != null ? message : "auto lighting invalidation failed");
                    return;
                }
                return;
            default:
                RelightCancellationSignal relightCancellationSignal2 = this.session.cancellationSignal;
                RelightBridge relightBridge2 = this.session.onAutoLightingPersistenceResolved;
                if (relightCancellationSignal2.cancelled.get()) {
                    return;
                }
                if (Result.isSuccess_impl(this.result)) {
                    relightBridge2.invoke(this.key, Boolean.TRUE, "");
                }
                Throwable error2 = Result.exceptionOrNull_impl(this.result);
                if (error2 != null) {
                    Logger.error("LmLightBridge", "persist Web auto lighting template failed.", error2);
                    Boolean bool2 = Boolean.FALSE;
                    String message2 = error2.getMessage();
                    relightBridge2.invoke(this.key, bool2, message2 != null ? message2 : "auto lighting persistence failed");
                    return;
                }
                return;
        }
    }
}
