/*
 * Declares the telemetry specs for resolving, refreshing and persisting the position, and builds
 * the field maps that the log suppliers hand to spans. newSpec lists each allowed attribute with
 * its constraint, and the static block wraps three such specs in events. baseFields and
 * buildFields then produce the values those attributes carry. The error codes registered here are
 * the strings the resolve task passes to fail.
 */
package app.selrodex;

import app.analytics.RelightMaterialQnnRunner;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

public abstract class PositionEvents {
    public static final AbTestEvent resolveSpec;
    public static final AbTestEvent refreshSpec;
    public static final AbTestEvent persistSpec;

    static {
        RelightMaterialQnnRunner relightMaterialQnnRunnerNewSpec = newSpec("resolve_position");
        resolveSpec = new AbTestEvent(relightMaterialQnnRunnerNewSpec);

        RelightMaterialQnnRunner relightMaterialQnnRunnerNewSpec2 = newSpec("refresh_position");
        // These two codes are the ones the resolve task passes to refreshSpan.fail. The first is
        // for parser contract errors and the second for any other exception during the fetch.
        relightMaterialQnnRunnerNewSpec2.addErrorCode("network_failure");
        relightMaterialQnnRunnerNewSpec2.addErrorCode("contract_failure");
        refreshSpec = new AbTestEvent(relightMaterialQnnRunnerNewSpec2);

        RelightMaterialQnnRunner relightMaterialQnnRunnerNewSpec3 = newSpec("persist_position_cache");
        relightMaterialQnnRunnerNewSpec3.addErrorCode("cache_write_failure");
        persistSpec = new AbTestEvent(relightMaterialQnnRunnerNewSpec3);
    }

    public static RelightMaterialQnnRunner newSpec(String operation) {
        RelightMaterialQnnRunner relightMaterialQnnRunner = new RelightMaterialQnnRunner(
                "settings.operation_position",
                operation
        );

        relightMaterialQnnRunner.putAttribute(
                "environment",
                TraceAttributes.oneOf(new HashSet<>(Arrays.asList("dev", "prod")))
        );

        relightMaterialQnnRunner.putAttribute(
                "locale",
                TraceAttributes.maxLength(64)
        );

        // A range from 1 to 1 admits only schema version 1, which is the value baseFields writes.
        relightMaterialQnnRunner.putAttribute(
                "schema_version",
                TraceAttributes.range(
                        1L,
                        1L
                )
        );

        relightMaterialQnnRunner.putAttribute(
                "source",
                TraceAttributes.oneOf(new HashSet<>(Arrays.asList(
                        "none",
                        "memory_cache",
                        "persistent_cache",
                        "network"
                )))
        );

        relightMaterialQnnRunner.putAttribute(
                "cache_result",
                TraceAttributes.oneOf(new HashSet<>(Arrays.asList(
                        "not_attempted",
                        "hit",
                        "miss",
                        "stored",
                        "write_failed",
                        "not_cacheable"
                )))
        );

        relightMaterialQnnRunner.putAttribute(
                "available",
                TraceAttributes.bool()
        );

        // buildFields writes only enabled or hidden for this attribute.
        relightMaterialQnnRunner.putAttribute(
                "display_state",
                TraceAttributes.oneOf(new HashSet<>(Arrays.asList(
                        "hidden",
                        "disabled",
                        "enabled"
                )))
        );

        relightMaterialQnnRunner.putAttribute(
                "config_id",
                TraceAttributes.maxLength(64)
        );

        return relightMaterialQnnRunner;
    }

    /**
     * Starting map holding the key's environment and locale, plus defaults for a request that
     * found nothing: source none, not_attempted, unavailable and hidden. LinkedHashMap keeps
     * insertion order, so fields come out in this order.
     */
    public static LinkedHashMap baseFields(CacheKey key) {
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put("environment", key.environment.key);
        linkedHashMap.put("locale", key.locale);
        linkedHashMap.put("schema_version", 1);
        linkedHashMap.put("source", "none");
        linkedHashMap.put("cache_result", "not_attempted");
        linkedHashMap.put("available", Boolean.FALSE);
        linkedHashMap.put("display_state", "hidden");
        return linkedHashMap;
    }

    public static LinkedHashMap buildFields(CacheKey key, String source, String cacheResult, boolean available, PositionState state, RelightMaterialQnnRunner entryInfo) {
        LinkedHashMap<String, Object> linkedHashMap = baseFields(key);
        linkedHashMap.put("source", source);
        linkedHashMap.put("cache_result", cacheResult);
        linkedHashMap.put("available", available);
        // Any state other than PositionEnabled, including PositionHidden or null, is reported as
        // hidden.
        linkedHashMap.put("display_state", state instanceof PositionEnabled ? "enabled" : "hidden");
        // config_id is left out when there is no position info, as for an unavailable result.
        if (entryInfo != null) {
            // cancellationSignal holds the config id that SelroDexParser.toResult copies from the
            // response. Cutting it to 64 characters matches the config_id maxLength, so a
            // 70-character id is logged as its first 64.
            String configId = (String) entryInfo.cancellationSignal;
            if (configId.length() > 64) {
                configId = configId.substring(0, 64);
            }
            linkedHashMap.put("config_id", configId);
        }
        return linkedHashMap;
    }
}
