package app.analytics;

import app.relight.debug.CameraApiClients;

/** Held by the SLS uploader as its listener: the id that stands for the user in uploaded events. */
public final class DeviceIdProvider {

    /** The signed-in account's user id, or null while nobody is signed in. */
    public String currentUserId() {
        String userId = CameraApiClients.userId;
        return userId.isEmpty() ? null : userId;
    }
}
