/*
 * Wraps the accountBound flag from the registration reply, keeping a missing value apart from an
 * explicit false.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/** Push-device registration result. */
public final class CameraPushDeviceRegistrationResponse {
    /**
     * A boxed Boolean, so it is null when the JSON has no accountBound member.
     */
    @SerializedName("accountBound")
    @Nullable
    private Boolean accountBound;

    /**
     * Tells whether the server sent the flag at all, whatever its value.
     */
    public boolean hasAccountBound() {
        return accountBound != null;
    }

    /**
     * Null and false both give false here; use hasAccountBound to tell them apart.
     */
    public boolean isAccountBound() {
        return Boolean.TRUE.equals(accountBound);
    }
}
