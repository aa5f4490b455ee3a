/*
 * Records the persisted state of one model download task and writes it out as a JSON object. The
 * computed model property reads through the envelope snapshot. The companion holds the set of
 * states counted as in progress and a pattern for integer strings.
 */
package app.relight

import org.json.JSONArray
import org.json.JSONObject

data class RelightModelTask(
    val taskId: String,
    val state: ModelVersion,
    val mode: DownloadPriority,
    val taskEnvironment: String,
    val queryChipset: String?,
    val cpuFallbackAttempted: Boolean,
    val modelInfoSnapshot: RelightModelEnvelope?,
    val chipType: String?,
    val modelName: String?,
    val versionCode: Long?,
    val currentFileIndex: Int,
    val partIdentities: List<RelightModelPartIdentity>,
    val rangeUnsupportedDownloadUrl: String?,
    val mobileConsentVersionCode: Long?,
    val automaticRetryAvailable: Boolean,
    val failureProcessCounted: Boolean,
    val waitingReason: WaitingReason?,
    val failedFromState: ModelVersion?,
    val failureReason: FailureReason?
) {
    /**
     * Null when no envelope snapshot has been stored.
     */
    val model: RelightModelDescriptor?
        get() = modelInfoSnapshot?.model

    /**
     * Nullable fields are written as JSONObject.NULL because putting a plain null would remove the
     * key, so every key is present; enums are written by name.
     */
    fun toJson(): JSONObject {
        val jsonParts = JSONArray()
        // Each part becomes an object with file name, size and hash, kept in list order.
        partIdentities.forEach { identity ->
            jsonParts.put(JSONObject()
                .put("fileName", identity.fileName)
                .put("fileSizeBytes", identity.fileSizeBytes)
                .put("sha256", identity.sha256))
        }

        return JSONObject()
            .put("taskId", taskId)
            .put("state", state.name)
            .put("mode", mode.name)
            .put("taskEnvironment", taskEnvironment)
            .put("queryChipset", queryChipset ?: JSONObject.NULL)
            .put("cpuFallbackAttempted", cpuFallbackAttempted)
            .put("modelInfoSnapshot", modelInfoSnapshot?.json ?: JSONObject.NULL)
            .put("chipType", chipType ?: JSONObject.NULL)
            .put("modelName", modelName ?: JSONObject.NULL)
            .put("versionCode", versionCode ?: JSONObject.NULL)
            .put("currentFileIndex", currentFileIndex)
            .put("partIdentities", jsonParts)
            .put("rangeUnsupportedDownloadUrl", rangeUnsupportedDownloadUrl ?: JSONObject.NULL)
            .put("mobileConsentVersionCode", mobileConsentVersionCode ?: JSONObject.NULL)
            .put("automaticRetryAvailable", automaticRetryAvailable)
            .put("failureProcessCounted", failureProcessCounted)
            .put("waitingReason", waitingReason?.name ?: JSONObject.NULL)
            .put("failedFromState", failedFromState?.name ?: JSONObject.NULL)
            .put("failureReason", failureReason?.name ?: JSONObject.NULL)
    }

    companion object {
        /**
         * Five states, QUERYING through PUBLISHING, count as in progress.
         */
        val inProgressStates = setOf(
            ModelVersion.QUERYING,
            ModelVersion.REFRESH_URL,
            ModelVersion.DOWNLOADING,
            ModelVersion.VERIFYING,
            ModelVersion.PUBLISHING
        )
        /**
         * Matches a whole string of digits with an optional leading minus: "-42" matches, while
         * "4.2", "+4" and the empty string do not.
         */
        val integerPattern = Regex("^-?\\d+$")
    }
}
