package codec;

import channels.Messenger;

/** A messenger whose system channel is the key event channel, flutter/keyevent. */
public interface CodecMessenger extends Messenger {
}
