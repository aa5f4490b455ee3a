/*
 * Callbacks for a provider step completing or failing, with a no-op default for onIdle.
 */
package app.analytics;

public interface ProviderListener {
    void onComplete(ProviderId provider, InitResult result);
    void onFailed(ProviderId provider, InitResult result);
    default void onIdle() {
    }
}
