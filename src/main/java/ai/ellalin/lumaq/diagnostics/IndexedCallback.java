package ai.ellalin.lumaq.diagnostics;

import app.image.NativeBridgeHandler;
import app.platform.ReplyCallback;
import app.platform.RestorationState;

import codec.MethodCallHandler;
import codec.ResultCallback;

/**
 * kind 22: the "flutter/restoration" channel's calls. "put" stores the framework's restoration
 * data; "get" answers with the stored data once the engine has provided it (or when it does not
 * wait for it), else keeps the reply pending; any other method is not implemented.
 */
public final class IndexedCallback implements MethodCallHandler {
    public final Object target;
    public final int kind;

    public IndexedCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void handleCall(NativeBridgeHandler call, ResultCallback result) {
        RestorationState state = (RestorationState) target;
        String method = (String) call.primary;
        if ("put".equals(method)) {
            state.restorationData = (byte[]) call.secondary;
            result.onSuccess(null);
        } else if ("get".equals(method)) {
            state.enabled = true;
            if (state.restored || !state.registered) {
                result.onSuccess(RestorationState.encodeRestorationData(state.restorationData));
            } else {
                state.pendingReply = (ReplyCallback) result;
            }
        } else {
            result.onNoReply();
        }
    }
}
