package app.platform;

import android.util.Log;

import app.devicemodel.RelightSyncHelper;
import bridge.BinaryReply;
import app.image.NativeBridgeHandler;
import codec.ProtocolCodec;
import codec.ResultCallback;

/**
 * Result callback. Kind 0 stores the sent restoration data into a
 * {@link RestorationState}; other kinds forward encoded envelopes to an engine reply.
 */
public final class ReplyCallback implements ResultCallback {
    public final int kind;
    public final Object state;
    public final Object reply;

    /**
     * Kind 0 expects state to be a RestorationState and reply a byte[]. Any other kind expects
     * state to be a NativeBridgeHandler and reply a BinaryReply. A mismatch fails with
     * ClassCastException on the first callback.
     */
    public ReplyCallback(Object state, Object reply, int kind) {
        this.kind = kind;
        this.state = state;
        this.reply = reply;
    }

    @Override
    public final void onError(String code, String message, Object details) {
        switch (kind) {
            case 0: {
                Log.e("RestorationChannel", "Error " + code + " while sending restoration data to framework: " + message);
                break;
            }
            default: {
                BinaryReply callback = (BinaryReply) reply;
                // Errors are encoded with the encoder held by the handler's secondary channel, so
                // the reply uses that channel's format.
                callback.reply(((ProtocolCodec) ((RelightSyncHelper) ((NativeBridgeHandler) state).secondary).resource).encodeErrorWithDetails(code, message, details));
                break;
            }
        }
    }

    @Override
    public final void onSuccess(Object receivedData) {
        switch (kind) {
            case 0: {
                RestorationState s = (RestorationState) state;
                s.restorationData = (byte[]) reply;
                break;
            }
            default: {
                BinaryReply callback = (BinaryReply) reply;
                callback.reply(((ProtocolCodec) ((RelightSyncHelper) ((NativeBridgeHandler) state).secondary).resource).encodeSuccess(receivedData));
                break;
            }
        }
    }

    private void reserved() {
    }

    @Override
    public final void onNoReply() {
        // Kind 0 ignores a missing reply. Other kinds answer null so the engine reply still
        // receives a response.
        switch (kind) {
            case 0: {
                break;
            }
            default: {
                BinaryReply callback = (BinaryReply) reply;
                callback.reply(null);
                break;
            }
        }
    }
}
