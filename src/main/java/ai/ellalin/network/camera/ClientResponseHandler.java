/*
 * Turns a raw camera API response into a parsed object of the stored response class, choosing one
 * of two CameraApiClient parsing methods by mode. Any CameraApiException from the parser reaches
 * the caller.
 */
package ai.ellalin.network.camera;

public final class ClientResponseHandler implements CameraApiClient.ResponseHandler {
    public final int mode;
    public final CameraApiClient client;
    public final Class responseClass;

    public ClientResponseHandler(
            CameraApiClient client, Class responseClass, int mode) {
        this.mode = mode;
        this.client = client;
        this.responseClass = responseClass;
    }

    @Override
    public final Object handle(CameraApiRawResponse raw) throws CameraApiException {
        // Mode 0 uses parseRaw, and every other value uses parseEnvelopeWithRawBody.
        switch (this.mode) {
            case 0:
                return client.parseRaw(responseClass, raw);
            default:
                return client.parseEnvelopeWithRawBody(responseClass, raw);
        }
    }
}
