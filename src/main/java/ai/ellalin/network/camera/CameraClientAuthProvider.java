/*
 * Caches the client credential behind one lock. A fresh one is fetched from the bootstrap endpoint
 * when none is held, when the cached one is within a minute of expiring, or when a caller forces
 * it. Both public methods return null for a credential the server marks as not required, which
 * callers take as a signal to send requests unsigned.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.Logger;

import java.util.function.Supplier;

public final class CameraClientAuthProvider {
    private static final String TAG = "CameraClientAuthProvider";

    private static final long REFRESH_LEEWAY_MS = 60_000L;

    @NonNull
    private final CameraApiClient bootstrapClient;
    @NonNull
    private final Supplier<CameraClientAuthBootstrapContext> contextProvider;
    @Nullable
    private CameraClientAuthCredential credential;

    public CameraClientAuthProvider(
            @NonNull CameraApiConfiguration configuration,
            @NonNull CameraClientAuthBootstrapContext context
    ) {
        this(configuration, () -> context);
    }

    public CameraClientAuthProvider(
            @NonNull CameraApiConfiguration configuration,
            @NonNull Supplier<CameraClientAuthBootstrapContext> contextProvider
    ) {
        // The bootstrap client gets its own plain CameraHttpTransport, so the bootstrap call is
        // not routed through signing.
        this(new CameraApiClient(new CameraHttpTransport(configuration)), contextProvider);
    }

    public CameraClientAuthProvider(
            @NonNull CameraApiClient bootstrapClient,
            @NonNull Supplier<CameraClientAuthBootstrapContext> contextProvider
    ) {
        this.bootstrapClient = bootstrapClient;
        this.contextProvider = contextProvider;
    }

    /**
     * A cached not-required credential never counts as expired, so once one is stored this returns
     * null with no further bootstrap call until forceRefreshCredential runs.
     */
    @Nullable
    public synchronized CameraClientAuthCredential credential() throws CameraApiException {
        if (credential != null && !credential.isExpired(
                System.currentTimeMillis(),
                REFRESH_LEEWAY_MS
        )) {
            return credential.isRequired() ? credential : null;
        }
        return forceRefreshCredential();
    }

    @Nullable
    public synchronized CameraClientAuthCredential forceRefreshCredential()
            throws CameraApiException {
        // The context supplier is asked again on each refresh; if the call throws, the field keeps
        // its previous credential.
        credential = bootstrapClient.executeEnvelope(
                CameraApiEndpoints.clientAuthBootstrap(contextProvider.get()),
                CameraClientAuthCredential.class
        );
        // The log line holds only whether a key id is present, not the key id or secret.
        Logger.info(TAG, "forceRefreshCredential: required="
                + credential.isRequired() + ", keyIdPresent="
                + (credential.keyId != null && !credential.keyId.trim().isEmpty()));
        return credential.isRequired() ? credential : null;
    }
}
