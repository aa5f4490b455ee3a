/*
 * Turns a raw response into a parsed envelope result with one of three static CameraApiClient
 * parsers, chosen by mode.
 */
package ai.ellalin.network.camera;

public final class RawResponseHandler implements CameraApiClient.ResponseHandler {
    public final int mode;

    public RawResponseHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object handle(CameraApiRawResponse raw) throws CameraApiException {
        // Mode 0 uses parseStrictEnvelopeDataJson, mode 1 uses parseEnvelopeDataJson, and any
        // other value uses parseEmptyEnvelope.
        switch (this.mode) {
            case 0:
                return CameraApiClient.parseStrictEnvelopeDataJson(raw);
            case 1:
                return CameraApiClient.parseEnvelopeDataJson(raw);
            default:
                return CameraApiClient.parseEmptyEnvelope(raw);
        }
    }
}
