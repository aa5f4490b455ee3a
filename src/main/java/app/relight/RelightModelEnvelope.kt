/*
 * Holds a model-support answer: flag, action, reason, ttl in seconds, optional model and identity,
 * query details and the raw JSON.
 */
package app.relight

import org.json.JSONObject

data class RelightModelEnvelope(
    val supported: Boolean,
    val action: String,
    val reason: String,
    val ttlSeconds: Long,
    val model: RelightModelDescriptor?,
    val identity: RelightModelIdentity?,
    val queryTimeMs: Long?,
    val queryChipset: String?,
    val json: JSONObject,
)
