// Stand-in for the HONOR push SDK's HonorPushClient. No HONOR push service is available here, so a
// token request fails at once.
package com.hihonor.push.sdk;

public final class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();

    private HonorPushClient() {
    }

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        callback.onFailure(-1, "HONOR push service not available");
    }
}
