/*
 * Pairs a decoded payload with the raw response text it came from.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;

public final class CameraApiEnvelopeResult<T> {
    @NonNull private final T data;
    @NonNull private final String rawBody;

    public CameraApiEnvelopeResult(@NonNull T data, @NonNull String rawBody) {
        this.data = data;
        this.rawBody = rawBody;
    }

    @NonNull public T getData() { return data; }

    @NonNull public String getRawBody() { return rawBody; }
}
