/*
 * Decodes snapshot JSON bytes into an envelope. It checks the root schema version, reads the
 * effect type and the data object's strategy version, and hands that data object to the serializer
 * registered under both. Serializers live in an insertion-ordered map keyed by type and version,
 * which the list constructor builds. The list constructor rejects duplicate keys.
 */
package animal.collage.snapshot

import json.requireInt
import json.requireObject
import json.requireString
import org.json.JSONException
import org.json.JSONObject

class CreativeSnapshotCodecRegistry(
    val codecs: LinkedHashMap<CreativeVersionKey, CreativeSerializer>,
) {
    constructor(serializers: List<CreativeSerializer>) : this(buildCodecMap(serializers))

    fun decode(jsonBytes: ByteArray): CreativeEffectSnapshotEnvelope {
        // Bytes are read as UTF-8; a parse failure becomes a malformed_json error on root, with
        // the parse error kept as cause.
        val root = try {
            JSONObject(String(jsonBytes, Charsets.UTF_8))
        } catch (error: JSONException) {
            throw SnapshotValidationException(
                "malformed_json",
                "root",
                error,
            )
        }
        val schemaVersion = root.requireInt("schemaVersion", "schemaVersion", "schema_type")
        // Only schema version 2 is accepted; both older and newer values fail before the type is
        // read.
        if (schemaVersion != 2) {
            throw SnapshotValidationException(
                "unsupported_schema",
                "schemaVersion",
            )
        }

        // A blank creativeType string makes the id's own check throw IllegalArgumentException, not
        // a SnapshotValidationException.
        val creativeType = CreativeEffectId(
            root.requireString("creativeType", "creativeType"),
        )
        val payload = root.requireObject("data", "data")
        val strategyVersion = payload.requireInt(
            "strategyVersion",
            "data.strategyVersion",
            "strategy_type",
        )
        // Zero and negative versions fail as strategy_range before any lookup.
        if (strategyVersion < 1) {
            throw SnapshotValidationException(
                "strategy_range",
                "data.strategyVersion",
            )
        }

        val key = CreativeVersionKey(creativeType, strategyVersion)
        val codec = codecs[key]
        if (codec == null) {
            // A known type with an unregistered strategy version is reported as a strategy error.
            val knownType = codecs.keys.any { registeredKey ->
                registeredKey.creativeType == creativeType
            }
            // Example: with only (postcard, 1) registered, postcard at version 3 gives
            // unsupported_strategy, while star_collage at version 1 gives unsupported_type.
            throw if (knownType) {
                SnapshotValidationException(
                    "unsupported_strategy",
                    "data.strategyVersion",
                )
            } else {
                SnapshotValidationException(
                    "unsupported_type",
                    "creativeType",
                )
            }
        }

        // The whole data object, including strategyVersion, goes to the codec, which reads and
        // checks it again.
        return CreativeEffectSnapshotEnvelope(
            schemaVersion = schemaVersion,
            creativeType = creativeType,
            snapshot = codec.fromJson(payload),
        )
    }

    /** Copies the stored entries, then adds the non-null event properties over them. */
    fun mergeEventProperties(
        eventProperties: Map<String, Any?>,
    ): LinkedHashMap<Any, Any> = LinkedHashMap<Any, Any>(
        codecs.size + eventProperties.size,
    ).apply {
        putAll(codecs)
        eventProperties.forEach { (key, value) ->
            if (value != null) {
                put(key, value)
            }
        }
    }

    private companion object {
        private fun buildCodecMap(
            serializers: List<CreativeSerializer>,
        ): LinkedHashMap<CreativeVersionKey, CreativeSerializer> {
            return LinkedHashMap<CreativeVersionKey, CreativeSerializer>().apply {
                for (serializer in serializers) {
                    put(
                        CreativeVersionKey(
                            creativeType = serializer.payload,
                            strategyVersion = serializer.tag,
                        ),
                        serializer,
                    )
                }
                // put overwrites equal keys, so a repeated type-and-version pair leaves fewer
                // entries than serializers; two postcard v1 codecs give size 1 against 2 and throw
                // IllegalArgumentException.
                require(size == serializers.size) {
                    "Duplicate creative snapshot codec registration"
                }
            }
        }
    }
}
