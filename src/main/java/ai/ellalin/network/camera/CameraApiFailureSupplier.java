/*
 * Builds a lazily produced result for a failed camera API call by handing the stored request, raw
 * response and exception to CameraApiClient.terminalAttributes when get() is called.
 */
package ai.ellalin.network.camera;

import java.util.function.Supplier;

public final class CameraApiFailureSupplier implements Supplier {
    public final int mode;
    public final CameraApiRequest request;
    public final CameraApiRawResponse response;
    public final CameraApiException exception;

    public CameraApiFailureSupplier(
            CameraApiRequest request,
            CameraApiRawResponse response,
            CameraApiException exception,
            int mode) {
        this.mode = mode;
        this.request = request;
        this.response = response;
        this.exception = exception;
    }

    @Override
    public final Object get() {
        // Every mode, including any value other than 0 or 1, makes the same call with the same
        // three arguments, so mode does not change the result.
        switch (this.mode) {
            case 0:
                return CameraApiClient.terminalAttributes(
                        request, response, exception);
            case 1:
                return CameraApiClient.terminalAttributes(
                        request, response, exception);
            default:
                return CameraApiClient.terminalAttributes(
                        request, response, exception);
        }
    }
}
