/*
 * Runs a JSON payload into one of two RelightWebBridge handlers. Kind 0 calls onClientEvent, and
 * any other kind calls onCloseRequest.
 */
package app.relight;

import org.json.JSONObject;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final RelightWebBridge session;
    public final JSONObject json;

    public CallbackRunnable(RelightWebBridge relightWebBridge, JSONObject jSONObject, int i) {
        this.kind = i;
        this.session = relightWebBridge;
        this.json = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.session.onClientEvent.invoke(this.json);
                return;
            // Every kind except 0 reaches this branch, not only 1.
            default:
                this.session.onCloseRequest.invoke(this.json);
                return;
        }
    }
}
