package app.platform;

import app.devicemodel.RelightSyncHelper;
import channels.Messenger;
import codec.ChannelCodecs;
import codec.CodecMessenger;

/**
 * Holds a channel built on either the {@code flutter/system} or the
 * {@code flutter/keyevent} name, depending on the messenger type passed in.
 */
public final class SystemChannels {

    public final RelightSyncHelper channel;

    /**
     * A Messenger yields a channel named flutter/system.
     */
    public SystemChannels(Messenger binaryMessenger) {
        this.channel = new RelightSyncHelper(
                binaryMessenger,
                "flutter/system",
                ChannelCodecs.DEFAULT);
    }

    /**
     * A CodecMessenger yields flutter/keyevent instead; both constructors use the default codec.
     */
    public SystemChannels(CodecMessenger codecMessenger) {
        this.channel = new RelightSyncHelper(
                codecMessenger,
                "flutter/keyevent",
                ChannelCodecs.DEFAULT);
    }
}
