/*
 * Adapts one BiConsumer to two uses chosen by kind. Kind 0 forwards both arguments to a
 * FunctionAdapter. Any other kind treats the first argument as a ProviderId and the second as a
 * Map, and applies a ProviderEntryConsumer to each of its entries.
 */
package app.relight;

import app.analytics.ProviderEntryConsumer;
import app.analytics.ProviderId;
import app.camera3.RelightWebClient;
import app.render.FunctionAdapter;

import java.util.Map;
import java.util.function.BiConsumer;

public final class MapEntryConsumer implements BiConsumer<Object, Object> {
    public final int kind;
    public final Object target;

    public MapEntryConsumer(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public void accept(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                ((FunctionAdapter) this.target).invoke(obj, obj2);
                return;
            default:
                // These casts throw ClassCastException if target or the arguments do not match the
                // types this kind expects.
                RelightWebClient webClient = (RelightWebClient) this.target;
                ProviderId providerId = (ProviderId) obj;
                ((Map) obj2).forEach(new ProviderEntryConsumer(webClient, providerId));
                return;
        }
    }
}
