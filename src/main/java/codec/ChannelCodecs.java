/*
 * Holds a JSON message codec that turns a value into UTF-8 JSON text and back, using StringCodec
 * for the bytes and org.json for the value; null maps to null both ways.
 */
package codec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.ByteBuffer;

/** The codecs of the system channels. */
public final class ChannelCodecs {
    /** JSON values as UTF-8 text. */
    public static final MessageCodec<Object> DEFAULT = new MessageCodec<Object>() {
        @Override
        public ByteBuffer encode(Object message) {
            if (message == null) {
                return null;
            }
            // A String stays a String after wrap and must be quoted, so hi is sent as "hi", while
            // numbers and JSON objects print as their own text.
            Object wrapped = JSONObject.wrap(message);
            return StringCodec.encodeString(wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped));
        }

        @Override
        public Object decode(ByteBuffer message) {
            if (message == null) {
                return null;
            }
            try {
                JSONTokener tokener = new JSONTokener(StringCodec.decodeString(message));
                Object value = tokener.nextValue();
                // Text left over after the first value, such as 1 2, is rejected instead of
                // ignored.
                if (tokener.more()) {
                    throw new IllegalArgumentException("Invalid JSON");
                }
                return value;
            } catch (JSONException e) {
                // Parse errors are rethrown as IllegalArgumentException, the same type as the
                // leftover-text case.
                throw new IllegalArgumentException("Invalid JSON", e);
            }
        }
    };

    private ChannelCodecs() {
    }
}
