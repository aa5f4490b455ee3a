/*
 * Status code and body text of one HTTP exchange, as returned by CameraApiTransport.execute.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;

public final class CameraApiRawResponse {
    private final int statusCode;
    @NonNull private final String body;

    public CameraApiRawResponse(int statusCode, @NonNull String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    @NonNull public String getBody() { return body; }

    public int getStatusCode() { return statusCode; }
}
