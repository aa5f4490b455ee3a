package channels;

import bridge.BinaryReply;
import codec.BinaryMessageHandler;

import java.nio.ByteBuffer;

/** Carries encoded messages between the app and the embedded UI, by channel name. */
public interface Messenger {
    /** Sends a message; reply, when given, receives the answer. */
    void send(String channel, ByteBuffer message, BinaryReply reply);

    /** Sets the handler of a channel's incoming messages; null removes it. */
    void setHandler(String channel, BinaryMessageHandler handler);
}
