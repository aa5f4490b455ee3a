/*
 * Opens the flutter/settings channel on the given messenger with the default codec, and keeps a
 * second helper built without any messenger.
 */
package app.platform;

import app.devicemodel.RelightSyncHelper;
import channels.Messenger;
import codec.ChannelCodecs;

public final class SettingsChannelHolder {
    public final RelightSyncHelper settingsChannel;
    public final RelightSyncHelper fallbackChannel;

    public SettingsChannelHolder(Messenger v3Messenger) {
        this.fallbackChannel = new RelightSyncHelper(5);
        this.settingsChannel = new RelightSyncHelper(v3Messenger, "flutter/settings", ChannelCodecs.DEFAULT);
    }
}
