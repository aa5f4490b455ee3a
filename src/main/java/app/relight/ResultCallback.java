/*
 * Reports the outcome of an auto-lighting operation back through a three-argument handler on a
 * RelightWebBridge. Kind 0 reports cache invalidation through onAutoLightingInvalidationResolved,
 * and any other kind reports template persistence through onAutoLightingPersistenceResolved. Each
 * run first checks the session's cancellation signal and does nothing once it is cancelled.
 * Otherwise the handler receives the key, a success Boolean and a message, and a failure is also
 * logged.
 */
package app.relight;

import ai.ellalin.lumaq.relight.RelightCancellationSignal;

import kotlin.jvm.functions.Function3;
import app.util.Logger;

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
        switch (this.kind) {
            case 0:
                RelightCancellationSignal relightCancellationSignal = this.session.cancellationSignal;
                Function3 relightBridge = this.session.onAutoLightingInvalidationResolved;
                // The signal is read when the Runnable runs, not when it is created, so a session
                // cancelled in between gets no callback at all.
                if (relightCancellationSignal.isCancelled()) {
                    return;
                }
                // result holds the failure, or null on success, so exactly one bridge call happens:
                // TRUE with an empty message, or FALSE with the error text.
                Throwable error = (Throwable) this.result;
                if (error == null) {
                    relightBridge.invoke(this.key, Boolean.TRUE, "");
                }
                if (error != null) {
                    Logger.error("LmLightBridge", "invalidate Web auto lighting cache failed.", error);
                    Boolean bool = Boolean.FALSE;
                    String message = error.getMessage();
                    // getMessage can return null, so a fixed fallback keeps the third argument
                    // non-null. For example, an exception with no message yields "auto lighting
                    // invalidation failed".
                    relightBridge.invoke(this.key, bool, message != null ? message : "auto lighting invalidation failed");
                    return;
                }
                return;
            default:
                // Same flow as kind 0, but with the persistence handler, its own log text and its
                // own fallback message.
                RelightCancellationSignal relightCancellationSignal2 = this.session.cancellationSignal;
                Function3 relightBridge2 = this.session.onAutoLightingPersistenceResolved;
                if (relightCancellationSignal2.isCancelled()) {
                    return;
                }
                Throwable error2 = (Throwable) this.result;
                if (error2 == null) {
                    relightBridge2.invoke(this.key, Boolean.TRUE, "");
                }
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
