/*
 * Tracks the restoration channel's flags and bytes: the constructor opens the channel with the
 * envelope codec and registers a callback bound to this object, with both flags starting false.
 */
package app.platform;

import java.util.HashMap;

import ai.ellalin.lumaq.diagnostics.IndexedCallback;
import app.devicemodel.RelightSyncHelper;
import channels.Messenger;
import codec.EnvelopeCodec;

/**
 * State of the {@code flutter/restoration} channel.
 */
public final class RestorationState {

    public final RelightSyncHelper channel;

    public boolean restored;

    /**
     * A kind-0 ReplyCallback fills this on success with the byte array it was built with.
     */
    public byte[] restorationData;

    public boolean enabled;

    public ReplyCallback pendingReply;

    public final boolean registered;

    public RestorationState(Messenger v3Messenger, boolean incomingVsync) {
        this.channel = new RelightSyncHelper(v3Messenger, "flutter/restoration", EnvelopeCodec.INSTANCE);

        this.enabled = false;
        this.restored = false;

        IndexedCallback expressionHandler = new IndexedCallback(this, 22);
        this.registered = incomingVsync;
        this.channel.registerCallback(expressionHandler);
    }


    /**
     * The returned map always sets enabled to true, whatever the data holds.
     */
    public static HashMap encodeRestorationData(byte[] data) {
        HashMap map = new HashMap<>();
        map.put("enabled", Boolean.TRUE);
        map.put("data", data);
        return map;
    }
}
