/*
 * A checked exception that carries a failure category, the HTTP status and an optional server
 * business code. These let callers branch without inspecting the message or cause.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CameraApiException extends Exception {
    @NonNull private final CameraApiErrorType type;
    /**
     * This is -1 for errors built through of() or mapped from throwables, and 200 for business
     * errors.
     */
    private final int httpStatusCode;
    @Nullable private final String businessCode;

    public CameraApiException(
            @NonNull CameraApiErrorType type,
            @NonNull String message,
            int httpStatusCode,
            @Nullable String businessCode,
            @Nullable Throwable cause
    ) {
        super(message, cause);
        this.type = type;
        this.httpStatusCode = httpStatusCode;
        this.businessCode = businessCode;
    }

    @NonNull
    public static CameraApiException of(@NonNull CameraApiErrorType type, @NonNull String message) {
        return new CameraApiException(type, message, -1, null, null);
    }

    @Nullable public String getBusinessCode() { return businessCode; }

    public int getHttpStatusCode() { return httpStatusCode; }

    @NonNull public CameraApiErrorType getType() { return type; }
}
