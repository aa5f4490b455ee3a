/*
 * Defines the trace event for syncing the device registration, with boolean "authenticated" and
 * "notifications_enabled" attributes and two error codes, and a SHA-256 hex helper.
 */
package app.push;

import androidx.annotation.NonNull;

import app.analytics.RelightMaterialQnnRunner;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class PushDeviceEvents {

    @NonNull
    public static final AbTestEvent deviceRegistrationLog;

    static {
        Pattern namePattern = AbTestEvent.namePattern;
        RelightMaterialQnnRunner spec =
                new RelightMaterialQnnRunner("platform.push", "sync_device_registration");
        spec.putAttribute("authenticated", TraceAttributes.booleanValue());
        spec.putAttribute("notifications_enabled", TraceAttributes.booleanValue());
        spec.addErrorCode("push_device_id_unavailable");
        spec.addErrorCode("push_device_registration_failed");
        deviceRegistrationLog = new AbTestEvent(spec);
    }

    /**
     * Hashes the UTF-8 bytes to 32 bytes and writes them as 64 lowercase hex characters. The &
     * 0xFF turns a signed byte such as -1 into 255, so it prints as "ff". Locale.ROOT keeps the
     * digits ASCII.
     */
    @NonNull
    public static String sha256Hex(@NonNull String value) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        final StringBuilder builder = new StringBuilder(hash.length << 1);
        for (final byte hashByte : hash) {
            builder.append(String.format(Locale.ROOT, "%02x", hashByte & 0xFF));
        }
        return builder.toString();
    }
}
