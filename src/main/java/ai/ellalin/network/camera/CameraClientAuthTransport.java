/*
 * Wraps the plain HTTP transport so requests carry client signature headers. Each call asks the
 * provider for the cached credential and signs the request, except on the bootstrap or health path
 * or when no credential is required. If the response body reports an expired, missing or invalid
 * signature, the original unsigned request is signed again with a force-refreshed credential and
 * sent once more.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.Logger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Supplier;

public final class CameraClientAuthTransport implements CameraApiTransport {
    private static final String TAG = "CameraClientAuthTransport";

    private static final String BOOTSTRAP_PATH = "/v1/security/bootstrap";
    private static final String HEALTH_PATH = "/health/check";

    @NonNull
    private final CameraApiConfiguration configuration;
    @NonNull
    private final CameraHttpTransport httpTransport;
    @NonNull
    private final CameraClientAuthProvider authProvider;
    @NonNull
    private final CameraClientAuthSigner signer;

    public CameraClientAuthTransport(
            @NonNull CameraApiConfiguration configuration,
            @NonNull CameraClientAuthBootstrapContext context
    ) {
        this(configuration, () -> context);
    }

    public CameraClientAuthTransport(
            @NonNull CameraApiConfiguration configuration,
            @NonNull Supplier<CameraClientAuthBootstrapContext> contextProvider
    ) {
        this.configuration = configuration;
        httpTransport = new CameraHttpTransport(configuration);
        // The provider builds its own bootstrap transport from the same configuration, so
        // credential fetches do not pass back through this class.
        authProvider = new CameraClientAuthProvider(configuration, contextProvider);
        signer = new CameraClientAuthSigner();
    }

    @Override
    @NonNull
    public CameraApiRawResponse execute(@NonNull CameraApiRequest request)
            throws IOException, CameraApiException {
        return execute(request, true);
    }

    /**
     * The retry passes false, so each call makes at most one extra attempt. It starts from the
     * unsigned request, so a new timestamp and nonce are generated, and the second response is
     * returned whatever it holds.
     */
    @NonNull
    private CameraApiRawResponse execute(@NonNull CameraApiRequest request, boolean useCachedCredential)
            throws IOException, CameraApiException {
        CameraApiRequest signedRequest = signIfNeeded(request, useCachedCredential);
        Logger.info(TAG, "execute: path=" + request.getPath()
                + ", signed=" + signedRequest.getHeaders().containsKey("X-Camera-Signature"));
        CameraApiRawResponse response = httpTransport.execute(signedRequest);
        // The body is inspected whatever the HTTP status.
        if (useCachedCredential && shouldRefreshCredential(response.getBody())) {
            return execute(request, false);
        }
        return response;
    }

    @NonNull
    private CameraApiRequest signIfNeeded(
            @NonNull CameraApiRequest request,
            boolean useCachedCredential
    ) throws CameraApiException {
        // These two paths stay unsigned, and no credential is looked up or refreshed for them.
        if (BOOTSTRAP_PATH.equals(request.getPath()) || HEALTH_PATH.equals(request.getPath())) {
            return request;
        }
        CameraClientAuthCredential credential = useCachedCredential
                ? authProvider.credential()
                : authProvider.forceRefreshCredential();
        // A null credential means signing is not required, so the request goes out unchanged, on
        // the retry as well.
        if (credential == null) {
            return request;
        }
        return signer.sign(request, credential, configuration.getBaseUrl());
    }

    private static boolean shouldRefreshCredential(@Nullable String body) {
        String code = readCode(body);
        return "AUTH_CLIENT_CREDENTIAL_EXPIRED".equals(code)
                || "AUTH_CLIENT_SIGNATURE_INVALID".equals(code)
                || "AUTH_CLIENT_SIGNATURE_HEADERS_MISSING".equals(code)
                || "AUTH_CLIENT_SIGNATURE_MISSING".equals(code)
                || containsSignatureHeadersMissing(body);
    }

    /**
     * Catches an error that mentions signature headers missing in any letter case, even without
     * one of the known codes.
     */
    private static boolean containsSignatureHeadersMissing(@Nullable String body) {
        return body != null
                && body.toLowerCase(Locale.ROOT).contains("signature headers missing");
    }

    /**
     * Returns the top-level code as text. A body that is empty, not valid JSON or not an object,
     * or whose code is null or cannot be read as a string, yields null instead of throwing.
     */
    @Nullable
    private static String readCode(@Nullable String body) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            JsonObject object = JsonParser.parseString(body).getAsJsonObject();
            if (!object.has("code") || object.get("code").isJsonNull()) {
                return null;
            }
            return object.get("code").getAsString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
