package app.analytics;

import app.camera3.RelightWebClient;

import java.util.function.BiConsumer;

/**
 * Replays buffered entries: kind 0 (ProviderId, InitResult) to onComplete, kind 1 to onFailed,
 * kind 2 (ResultCode, count) of one provider to the client's recordLimited.
 */
public final class ProviderEntryConsumer implements BiConsumer<Object, Object> {
    public final Object target;
    public final ProviderId provider;
    public final int kind;

    public ProviderEntryConsumer(ProviderCallback callback, int kind) {
        this.target = callback;
        this.provider = null;
        this.kind = kind;
    }

    public ProviderEntryConsumer(RelightWebClient client, ProviderId provider) {
        this.target = client;
        this.provider = provider;
        this.kind = 2;
    }

    @Override
    public void accept(Object key, Object value) {
        switch (kind) {
            case 0:
                ((ProviderCallback) target).onComplete((ProviderId) key, (InitResult) value);
                return;
            case 1:
                ((ProviderCallback) target).onFailed((ProviderId) key, (InitResult) value);
                return;
            default:
                ((RelightWebClient) target).recordLimited(provider, (ResultCode) key, (Integer) value);
        }
    }
}
