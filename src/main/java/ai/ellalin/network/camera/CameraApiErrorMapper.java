/*
 * Turns failures into CameraApiException values that carry a CameraApiErrorType. business maps a
 * code delivered in a successful response. fromHttp reads the code and message fields of an error
 * body's JSON, and fromThrowable classifies transport exceptions by class. Auth problems surface
 * as UNAUTHORIZED or LOGIN_CONFLICT in both the business and HTTP paths, so callers can test the
 * type alone.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

public final class CameraApiErrorMapper {
    private CameraApiErrorMapper() {
    }

    @NonNull
    public static CameraApiException business(@NonNull String code, @NonNull String message) {
        CameraApiErrorType type;
        if ("AUTH_UNAUTHORIZED".equals(code)) {
            type = CameraApiErrorType.UNAUTHORIZED;
        } else if ("AUTH_LOGIN_CONFLICT".equals(code)) {
            type = CameraApiErrorType.LOGIN_CONFLICT;
        } else {
            type = CameraApiErrorType.BUSINESS_ERROR;
        }
        return new CameraApiException(type, message, 200, code, null);
    }

    @NonNull
    public static CameraApiException fromHttp(int httpStatusCode, @Nullable String responseBody) {
        String businessCode = readString(responseBody, "code");
        String businessMessage = readString(responseBody, "message");
        String message = businessMessage == null || businessMessage.isEmpty()
            ? "HTTP error: " + httpStatusCode
            : businessMessage;
        // This check runs first, so it wins over the conflict check. For example, a 409 whose body
        // code is AUTH_UNAUTHORIZED maps to UNAUTHORIZED.
        if (httpStatusCode == 401 || "AUTH_UNAUTHORIZED".equals(businessCode)) {
            return new CameraApiException(
                    CameraApiErrorType.UNAUTHORIZED,
                    message,
                    httpStatusCode,
                    businessCode,
                    null
            );
        }
        // Matches on either the status or the body code, so a 400 carrying AUTH_LOGIN_CONFLICT is
        // still LOGIN_CONFLICT.
        if (httpStatusCode == 409 || "AUTH_LOGIN_CONFLICT".equals(businessCode)) {
            return new CameraApiException(
                    CameraApiErrorType.LOGIN_CONFLICT,
                    message,
                    httpStatusCode,
                    businessCode,
                    null
            );
        }
        return new CameraApiException(
                CameraApiErrorType.HTTP_ERROR,
                message,
                httpStatusCode,
                businessCode,
                null
        );
    }

    @NonNull
    public static CameraApiException fromThrowable(@NonNull Throwable throwable) {
        if (throwable instanceof CameraApiException) {
            // An exception that is already mapped is returned as it is, so mapping twice does not
            // wrap it again.
            return (CameraApiException) throwable;
        }
        if (throwable instanceof CancellationException) {
            return mapped(CameraApiErrorType.CANCELLED, "Request cancelled", throwable);
        }
        if (throwable instanceof NoRouteToHostException) {
            return mapped(CameraApiErrorType.NO_NETWORK, "Network unavailable", throwable);
        }
        if (throwable instanceof ConnectException) {
            return mapped(CameraApiErrorType.NO_NETWORK, "Network unavailable", throwable);
        }
        // This must stay ahead of the InterruptedIOException check below. SocketTimeoutException
        // is a subclass of it and would otherwise be reported as CANCELLED.
        if (throwable instanceof SocketTimeoutException) {
            return mapped(CameraApiErrorType.TIMEOUT, "Request timeout", throwable);
        }
        if (throwable instanceof UnknownHostException) {
            return mapped(CameraApiErrorType.DNS_FAILURE, "DNS lookup failed", throwable);
        }
        if (throwable instanceof SSLException) {
            return mapped(CameraApiErrorType.TLS_FAILURE, "TLS handshake failed", throwable);
        }
        if (throwable instanceof JsonParseException) {
            return mapped(CameraApiErrorType.PARSE_ERROR, "Response parse failed", throwable);
        }
        // Catches interrupted I/O that is not a socket timeout, since timeouts were handled above.
        if (throwable instanceof InterruptedIOException) {
            return mapped(CameraApiErrorType.CANCELLED, "Request interrupted", throwable);
        }
        return mapped(CameraApiErrorType.UNKNOWN, "Unknown network error", throwable);
    }

    @NonNull
    private static CameraApiException mapped(
            @NonNull CameraApiErrorType type,
            @NonNull String message,
            @NonNull Throwable cause
    ) {
        return new CameraApiException(type, message, -1, null, cause);
    }

    @Nullable
    private static String readString(@Nullable String body, @NonNull String field) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (!json.has(field) || json.get(field).isJsonNull()) {
                return null;
            }
            // Primitive values are stringified, so "code": 1001 yields "1001". A nested object
            // throws and lands in the catch.
            return json.get(field).getAsString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
