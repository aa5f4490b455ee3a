/*
 * Turns the text body of an app-version check into either no offer or a CameraAppVersionOffer.
 * parse reads exactly one strict JSON document, requires schemaVersion 1 and then matches the
 * action and reason pair. "none" with an up-to-date or disabled reason yields an empty response.
 * Optional or force pairs take the version, title, notes and store address from the latest object
 * and the reminder delay from the policy object. The helpers throw one shared
 * IllegalArgumentException, and parse folds any runtime or I/O failure, including the offer
 * constructor's rejection, into that same error.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;

public final class CameraAppVersionResponse {
    /**
     * Used as the store address only when the server sends an empty storeUrl for the android
     * platform on the ellalin channel.
     */
    private static final String ELLALIN_ANDROID_WEBSITE =
            "https://app.example";
    private static final Gson GSON = new Gson();
    @Nullable
    private final CameraAppVersionOffer offer;

    private CameraAppVersionResponse(@Nullable CameraAppVersionOffer offer) {
        this.offer = offer;
    }

    /**
     * Reads the number as an exact integer: text such as 1 or 1.0 gives 1, while 1.5 or a value
     * beyond long range makes longValueExact throw ArithmeticException, which parse turns into the
     * invalid error.
     */
    private static long integer(JsonObject source, String name) {
        return new BigDecimal(number(source, name).getAsString()).longValueExact();
    }

    @NonNull
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid_app_version_response");
    }

    /**
     * Requires a real JSON number; a quoted "1" or a missing key is rejected rather than coerced.
     */
    @NonNull
    private static JsonPrimitive number(JsonObject source, String name) {
        com.google.gson.JsonElement value = source.get(name);
        if (value == null || !value.isJsonPrimitive() ||
                !value.getAsJsonPrimitive().isNumber()) {
            throw invalid();
        }
        return value.getAsJsonPrimitive();
    }

    @NonNull
    private static JsonObject object(@Nullable com.google.gson.JsonElement value) {
        if (value == null || !value.isJsonObject()) {
            throw invalid();
        }
        return value.getAsJsonObject();
    }

    @NonNull
    public static CameraAppVersionResponse parse(@NonNull String body) {
        try (JsonReader reader = new JsonReader(new StringReader(body))) {
            reader.setLenient(false);
            com.google.gson.JsonElement parsedDocument =
                    GSON.getAdapter(com.google.gson.JsonElement.class).read(reader);
            // Anything after the first value, such as a second object, fails the whole body
            // instead of being ignored.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw invalid();
            }
            JsonObject source = object(parsedDocument);
            if (integer(source, "schemaVersion") != 1) {
                throw invalid();
            }
            String action = string(source, "action");
            String reason = string(source, "reason");
            // With action none the latest and policy objects are never read, so they may be
            // absent.
            if ("none".equals(action) &&
                    ("already_latest".equals(reason) || "update_disabled".equals(reason))) {
                return new CameraAppVersionResponse(null);
            }
            boolean optional = "optional".equals(action) &&
                    "update_available".equals(reason);
            boolean force = "force".equals(action) &&
                    ("update_available".equals(reason) || "force_required".equals(reason));
            if (!optional && !force) {
                throw invalid();
            }
            JsonObject latest = object(source.get("latest"));
            JsonObject policy = object(source.get("policy"));
            return new CameraAppVersionResponse(new CameraAppVersionOffer(
                    action,
                    string(latest, "appVersion"),
                    string(latest, "title"),
                    string(latest, "releaseNotes"),
                    reminderHours(policy),
                    storeUrl(latest)
            ));
        } catch (RuntimeException | IOException ignored) {
            throw invalid();
        }
    }

    private static double reminderHours(JsonObject policy) {
        // BigDecimal keeps the sign check exact. A huge value such as 1e400 passes here but
        // becomes Infinity in doubleValue, which the offer constructor then rejects.
        BigDecimal value = new BigDecimal(number(policy, "remindLaterHours").getAsString());
        if (value.signum() < 0) {
            throw invalid();
        }
        return value.doubleValue();
    }

    @NonNull
    private static String storeUrl(JsonObject latest) {
        String value = string(latest, "storeUrl");
        // platform and channel are read only when storeUrl is empty; then both must be strings or
        // string throws.
        if (value.isEmpty() &&
                "android".equals(string(latest, "platform")) &&
                "ellalin".equals(string(latest, "channel"))) {
            return ELLALIN_ANDROID_WEBSITE;
        }
        return value;
    }

    @NonNull
    private static String string(JsonObject source, String name) {
        com.google.gson.JsonElement value = source.get(name);
        if (value == null || !value.isJsonPrimitive() ||
                !value.getAsJsonPrimitive().isString()) {
            throw invalid();
        }
        return value.getAsString();
    }

    @Nullable
    public CameraAppVersionOffer getOffer() {
        return offer;
    }
}
