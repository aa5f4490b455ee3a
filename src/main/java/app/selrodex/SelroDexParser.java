/*
 * Validates position responses and turns them into PositionResult, reporting every contract breach
 * as one IllegalArgumentException with a fixed message. parse takes the full envelope text stored
 * in the cache file, checks its code and data, and passes data to toResult. The resolve task calls
 * toResult directly for network bodies. Effective times are read strictly in a fixed pattern and
 * zone.
 */
package app.selrodex;

import ai.ellalin.network.camera.CameraSelroDexResponse;

import app.analytics.RelightMaterialQnnRunner;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.util.Locale;

public abstract class SelroDexParser {
    /**
     * Effective times carry no zone, so they are read as local times in this zone.
     */
    public static final ZoneId ENTRY_TIME_ZONE = ZoneId.of("Asia/Shanghai");
    /**
     * Strict resolving rejects impossible values, such as a day beyond the month's length. uuuu is
     * used because STRICT with yyyy would also require an era.
     */
    public static final DateTimeFormatter ENTRY_TIME_FORMAT = new DateTimeFormatterBuilder()
            .parseStrict()
            .appendPattern("uuuu-MM-dd HH:mm:ss")
            .toFormatter(Locale.ROOT)
            .withResolverStyle(ResolverStyle.STRICT);
    public static final Gson gson = new Gson();

    public static PositionResult parse(String json) {
        try {
            JsonElement rootElement = JsonParser.parseString(json);
            if (!rootElement.isJsonObject()) {
                throw invalidContract();
            }
            JsonObject root = rootElement.getAsJsonObject();
            JsonElement codeElement = root.get("code");
            JsonElement dataElement = root.get("data");
            // code must be the JSON string SUCCESS and data must be an object. A numeric code or a
            // missing data field is rejected.
            if (
                    codeElement == null
                            || !codeElement.isJsonPrimitive()
                            || !codeElement.getAsJsonPrimitive().isString()
                            || !"SUCCESS".equals(codeElement.getAsString())
                            || dataElement == null
                            || !dataElement.isJsonObject()
            ) {
                throw invalidContract();
            }
            return toResult(gson.fromJson(dataElement, CameraSelroDexResponse.class));
        } catch (IllegalArgumentException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw invalidContract();
        }
    }

    public static IllegalArgumentException invalidContract() {
        return new IllegalArgumentException("operation_position_contract_invalid");
    }

    public static PositionResult toResult(CameraSelroDexResponse body) {
        // These fields are compared with null, so an absent JSON value is caught here before
        // unboxing.
        if (
                body.schemaVersion == null
                        || body.schemaVersion != 1
                        || body.available == null
                        || body.ttlSeconds == null
        ) {
            throw invalidContract();
        }
        // An unavailable response must not carry a position, but its ttl is still kept for
        // caching.
        if (!body.available) {
            if (body.position != null) {
                throw invalidContract();
            }
            return new PositionResult(false, body.ttlSeconds, null);
        }

        CameraSelroDexResponse.Position position = body.position;
        if (position == null
                || isBlank(position.configId)
                || isBlank(position.title)
                || isBlank(position.jumpLink)
                || isBlank(position.effectiveTime)
        ) {
            throw invalidContract();
        }
        // The link must parse as a URI whose scheme is https in any letter case and whose host is
        // not blank.
        if (!hasValidHttpsLink(position.jumpLink)) {
            throw invalidContract();
        }
        try {
            // Format, resolving or zone errors here are turned into the contract error too.
            Instant effectiveTime = LocalDateTime.parse(position.effectiveTime, ENTRY_TIME_FORMAT).atZone(ENTRY_TIME_ZONE).toInstant();
            RelightMaterialQnnRunner info = new RelightMaterialQnnRunner();
            // These fields carry the position values. PositionEvents reads the config id from
            // cancellationSignal, and stateAt reads the effective time from contextKey.
            info.cancellationSignal = position.configId;
            info.nativeLibraryDir = position.title;
            info.lock = position.jumpLink;
            info.contextKey = effectiveTime;
            return new PositionResult(true, body.ttlSeconds, info);
        } catch (RuntimeException exception) {
            throw invalidContract();
        }
    }

    public static boolean isBlank(String value) {
        // A whitespace-only value counts as blank.
        return value == null || value.trim().isEmpty();
    }

    private static boolean hasValidHttpsLink(String jumpLink) {
        try {
            URI uri = new URI(jumpLink);
            // getScheme and getHost return null for relative or hostless URIs, and both checks
            // then fail. A URISyntaxException also gives false.
            return "https".equalsIgnoreCase(uri.getScheme()) && !isBlank(uri.getHost());
        } catch (Exception exception) {
            return false;
        }
    }

}
