/*
 * Sends one CameraApiRequest and returns its raw response, throwing any failure.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;

public interface CameraApiTransport {
    @NonNull
    CameraApiRawResponse execute(@NonNull CameraApiRequest request) throws Exception;
}
