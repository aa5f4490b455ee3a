/*
 * Holds the set, batch and preset identity for a debug comparison and serializes it to JSON tagged
 * with a fixed schema string.
 */
package app.relight

import org.json.JSONObject
import java.time.Instant

data class RelightDebugCompareContext(
    val setId: Long?,
    val setCode: String,
    val batchName: String,
    val presetId: Long,
    val presetVersion: String,
    val presetSnapshotSha256: String,
    val issuedAt: Instant,
) {
    /**
     * setId is put only when non-null, so the key is left out rather than written as null, and
     * issuedAt is stored as Instant.toString ISO-8601 text.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("schema", "weiglow-compare-context@1")
            .apply { setId?.let { put("setId", it) } }
            .put("setCode", setCode)
            .put("batchName", batchName)
            .put("presetId", presetId)
            .put("presetVersion", presetVersion)
            .put("presetSnapshotSha256", presetSnapshotSha256)
            .put("issuedAt", issuedAt.toString())
}
