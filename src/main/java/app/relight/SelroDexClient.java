/*
 * Fetches one API response for a cache key and wraps it for native use. The client is chosen by
 * the key's environment, and the endpoint is built from the key's locale.
 */
package app.relight;

import ai.ellalin.network.camera.CameraApiEndpoints;
import ai.ellalin.network.camera.CameraApiEnvelopeResult;
import ai.ellalin.network.camera.CameraApiException;
import ai.ellalin.network.camera.CameraSelroDexResponse;

import android.content.Context;

import app.image.NativeBridgeHandler;
import app.selrodex.CacheKey;
import app.relight.debug.CameraApiClients;

public final class SelroDexClient {
    public final Context context;

    public SelroDexClient(Context context) {
        this.context = context;
    }

    public NativeBridgeHandler fetchPosition(CacheKey key) throws CameraApiException {
        // The request returns both the parsed envelope and its raw body; a CameraApiException from
        // the request propagates to the caller.
        CameraApiEnvelopeResult envelope = CameraApiClients.clientForEnvironment(this.context, key.environment).executeEnvelopeWithRawBody(CameraApiEndpoints.selroDex(key.locale), CameraSelroDexResponse.class);
        // The raw body and the parsed data are both passed on, with the constant 25, to the
        // handler.
        return new NativeBridgeHandler(envelope.getRawBody(), (CameraSelroDexResponse) envelope.getData(), 25);
    }
}
