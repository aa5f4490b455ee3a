/*
 * Failure categories carried by CameraApiException, separating transport, HTTP, business and
 * parsing errors.
 */
package ai.ellalin.network.camera;

public enum CameraApiErrorType {
    NO_NETWORK,
    TIMEOUT,
    DNS_FAILURE,
    TLS_FAILURE,
    HTTP_ERROR,
    BUSINESS_ERROR,
    UNAUTHORIZED,
    LOGIN_CONFLICT,
    PARSE_ERROR,
    CANCELLED,
    UNKNOWN
}
