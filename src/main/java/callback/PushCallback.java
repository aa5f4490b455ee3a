package callback;

/** Receives the answers of the push service to the app's commands. */
public interface PushCallback {
    void onRegister(int responseCode, String registerId, String extraInfo, String extraData);

    void onUnRegister(int responseCode, String extraInfo, String extraData);

    void onSetPushTime(int responseCode, String pushTime);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onError(int errorCode, String message, String extraInfo, String extraData);
}
