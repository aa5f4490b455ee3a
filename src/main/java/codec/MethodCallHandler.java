package codec;

import app.image.NativeBridgeHandler;

/** Handles the method calls of a channel and answers each through result. */
public interface MethodCallHandler {
    void handleCall(NativeBridgeHandler call, ResultCallback result);
}
