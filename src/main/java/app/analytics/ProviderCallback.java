package app.analytics;

/** Receives provider results once consent allows reporting them. */
public interface ProviderCallback {
    void onComplete(ProviderId provider, InitResult result);

    void onFailed(ProviderId provider, InitResult result);

    void recordLimited(ProviderId provider, ResultCode code, int count);
}
