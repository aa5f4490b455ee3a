/*
 * Checks model-query JSON and turns it into RelightModelEnvelope values, with rules that depend on
 * the JsonSource. parseEnvelope is the one validation path. withQueryTime, supplementIdentity and
 * parseDirectoryModel copy or wrap JSON and send it back through parseEnvelope, so every envelope
 * they return has passed the same checks. parseModelInfo checks each listed file and may write a
 * corrected totalFileSizeBytes into the JSON object it is given. The private JSONObject helpers
 * reject missing, null, empty or non-integer values with IllegalArgumentException.
 */
package app.relight

import java.net.URI
import java.util.Locale
import org.json.JSONObject

object ModelEnvelopes {
  private val sha256Pattern = Regex("^[0-9a-fA-F]{64}$")
  private val fileNamePattern = Regex("^[0-9A-Za-z_.+%=-]+$")
  private val unsafeCharPattern = Regex("[^0-9A-Za-z._-]")
  private val repeatedUnderscore = Regex("_+")
  private val edgeSeparators = Regex("^[._-]+|[._-]+$")
  private val integerPattern = Regex("^-?\\d+$")
  private val reservedFileNames = setOf("local_completed", "model_info.json", "model_info.json.tmp")

  fun parseEnvelope(
    json: JSONObject,
    source: JsonSource,
    queryChipset: String?,
  ): RelightModelEnvelope {
    // JSON read as a local model mapping must carry the local_model_mapping flag set to true, or
    // it is rejected.
    if (source == JsonSource.LOCAL_MODEL_MAPPING && !json.optBoolean("local_model_mapping", false)) {
      throw IllegalArgumentException("Local model mapping marker is missing")
    }
    // A versionCode of 0 is allowed for a complete model only from a local mapping, or from
    // directory JSON flagged as one. allowComparableZero also admits CACHE and LOCAL_IDENTITY
    // input for the identity fields.
    val allowLocalZero = source == JsonSource.LOCAL_MODEL_MAPPING
      || source == JsonSource.DIRECTORY && json.optBoolean("local_model_mapping", false)
    val allowComparableZero = allowLocalZero || source == JsonSource.CACHE || source == JsonSource.LOCAL_IDENTITY

    require(json.requireString("code") == "SUCCESS") { "Business code is not SUCCESS" }
    require(json.has("data") && !json.isNull("data")) { "Missing data" }
    val data = json.optJSONObject("data") ?: throw IllegalArgumentException("data must be an object")
    require(data.has("supported") && !data.isNull("supported")) { "Missing supported" }
    val supported = data.opt("supported") as? Boolean ?: throw IllegalArgumentException("supported must be a Boolean")
    val action = data.requireString("action")
    require(action == "download" || action == "no_change") { "Unsupported action" }
    val reason = data.requireString("reason")
    // Only five action/reason pairs pass: download with matched, and no_change with one of the
    // four listed reasons.
    require((action == "download" && reason == "matched") ||
      (action == "no_change" && reason in setOf("up_to_date", "no_published_model", "device_unsupported", "app_version_unsupported")))
    { "Unsupported action/reason combination" }
    // A negative ttlSeconds is clamped to 0, and a missing or null value falls back to 1800
    // seconds.
    val ttlSeconds = if (data.has("ttlSeconds") && !data.isNull("ttlSeconds")) {
      data.requireLong("ttlSeconds").coerceAtLeast(0L)
    } else {
      1800L
    }
    val model = data.optJSONObject("model")
    val modelKeys = listOf(
      "chipType", "inferArch", "modelName", "modelVersion",
      "versionCode", "totalFileSizeBytes", "files",
    )
    // A download must carry a complete model. A no_change response with all seven keys is parsed
    // in full. A partial no_change model yields no descriptor, and so does a missing model.
    val parsedModel: RelightModelDescriptor? = when {
      action == "download" -> parseModelInfo(
        model ?: throw IllegalArgumentException("download response is missing data.model"),
        allowZeroVersion = allowLocalZero,
      )
      action == "no_change" && model != null && modelKeys.all { model.has(it) && !model.isNull(it) } -> {
        parseModelInfo(model, allowZeroVersion = allowComparableZero)
      }
      // The partial model's fields are still checked, so a malformed chipType, inferArch,
      // modelName or versionCode fails even though no descriptor is built.
      action == "no_change" && model != null -> {
        model.optionalString("chipType")?.let { sanitizePathComponent(it, uppercase = true) }
        model.optionalString("inferArch")?.let {
          require(it == "QNN" || it == "TFLITE") { "Unsupported inferArch" }
        }
        model.optionalString("modelName")?.let { sanitizePathComponent(it, uppercase = false) }
        if (model.has("versionCode") && !model.isNull("versionCode")) {
          val version = model.requireLong("versionCode")
          require(version > 0L || (allowComparableZero && version == 0L)) { "versionCode must be positive" }
        }
        null
      }
      else -> null
    }

    // Only CACHE JSON has query_time and query_chipset, which withQueryTime adds before reparsing.
    val queryTimeMs = if (source == JsonSource.CACHE) {
      json.requireLong("query_time").also { require(it >= 0L) { "query_time must be non-negative" } }
    } else {
      null
    }
    val pinnedQuery = if (source == JsonSource.CACHE) {
      normalizeChipset(json.requireString("query_chipset"))
    } else {
      queryChipset
    }
    // A null query skips the chipset comparison below, but an empty query string is rejected.
    require(pinnedQuery == null || pinnedQuery.isNotEmpty()) { "query chipset is empty" }
    // The identity needs only the four comparable keys, so a no_change response without files can
    // still record which model it refers to.
    val identity = if (model != null && listOf("chipType", "inferArch", "modelName", "versionCode").all {
        model.has(it) && !model.isNull(it)
      }) {
      val chipType = model.requireString("chipType")
      val inferArch = model.requireString("inferArch")
      val modelName = model.requireString("modelName")
      val versionCode = model.requireLong("versionCode")
      require(inferArch == "QNN" || inferArch == "TFLITE") { "Unsupported inferArch" }
      require(versionCode > 0L || (allowComparableZero && versionCode == 0L)) { "versionCode must be positive" }
      sanitizePathComponent(chipType, uppercase = true)
      sanitizePathComponent(modelName, uppercase = false)
      RelightModelIdentity(chipType, inferArch, modelName, versionCode)
    } else {
      null
    }
    // The chipset to compare comes from the parsed descriptor first. For CACHE input it then comes
    // from the raw model chipType, and otherwise from the identity.
    val responseChipset = parsedModel?.chipType
      ?: when (source) {
        JsonSource.CACHE -> model?.takeIf { it.has("chipType") && !it.isNull("chipType") }?.requireString("chipType")
        else -> identity?.chipType
      }
    // Both sides are compared after normalizing, so " sm8650 " from the response matches a pinned
    // "SM8650".
    require(responseChipset == null || pinnedQuery == null || normalizeChipset(responseChipset) == pinnedQuery) {
      "chipType does not match query chipset"
    }
    // Directory JSON must describe a complete model; a partial identity is not enough.
    if (source == JsonSource.DIRECTORY) {
      require(parsedModel != null) { "Directory model info is incomplete" }
    }
    return RelightModelEnvelope(
      supported = supported,
      action = action,
      reason = reason,
      ttlSeconds = ttlSeconds,
      model = parsedModel,
      identity = identity,
      queryTimeMs = queryTimeMs,
      queryChipset = pinnedQuery,
      json = json,
    )
  }

  fun parseDirectoryModel(rawJson: String): RelightModelEnvelope {
    val envelope = parseEnvelope(JSONObject(rawJson), JsonSource.DIRECTORY, null)
    // parseEnvelope already demands a descriptor for DIRECTORY input. This check also rejects a
    // no_change response that happens to carry a full model.
    require(envelope.action == "download" && envelope.model != null) {
      "Directory model_info.json must contain a complete download model"
    }
    return envelope
  }

  fun hasUnexpiredFiles(
    envelope: RelightModelEnvelope,
    nowMs: Long,
    minValiditySeconds: Long,
  ): Boolean {
    // With no descriptor there are no download URLs, so the result is false.
    val model = envelope.model ?: return false
    // If the seconds-to-milliseconds conversion would overflow, the requirement saturates to
    // Long.MAX_VALUE. A negative value counts as 0. For example, 60 seconds at nowMs 1000 means
    // each file's expiry must be at least 61000.
    val required = if (minValiditySeconds > Long.MAX_VALUE / 1_000L) {
      Long.MAX_VALUE
    } else {
      minValiditySeconds.coerceAtLeast(0L) * 1_000L
    }
    return model.files.all { it.downloadUrlExpiresAt - nowMs >= required }
  }

  /**
   * For example, versionCode 3, chipType " sm8650 " and modelName "relight v2" give
   * "SM8650__relight_v2__3". A version of 0 is accepted here.
   */
  fun buildCacheKey(versionCode: Long, chipType: String, modelName: String): String {
    require(versionCode >= 0L) { "versionCode must be non-negative" }
    return "${sanitizePathComponent(chipType, true)}__" +
      "${sanitizePathComponent(modelName, false)}__$versionCode"
  }

  /**
   * Besides the character set, the name must not be one of the reserved names and must not end
   * with the .lumaq_part suffix.
   */
  fun isSafeFileName(fileName: String): Boolean =
    fileName.isNotEmpty() && fileName != "." && fileName != ".." &&
      fileName.matches(fileNamePattern) && fileName !in reservedFileNames &&
      !fileName.endsWith(".lumaq_part")

  /**
   * Locale.US keeps uppercasing independent of the device locale, for example Turkish dotted and
   * dotless i.
   */
  fun normalizeChipset(value: String): String = value.trim().uppercase(Locale.US)

  fun withQueryTime(
    envelope: RelightModelEnvelope,
    queryTimeMs: Long,
    queryChipset: String,
  ): RelightModelEnvelope {
    // Round-tripping through toString gives a separate JSONObject, so the original envelope's JSON
    // is left unchanged.
    val json = JSONObject(envelope.json.toString())
      .put("query_time", queryTimeMs)
      .put("query_chipset", normalizeChipset(queryChipset))
    // Reparsing as CACHE checks the stored query_time and the chipType against the newly pinned
    // chipset.
    return parseEnvelope(json, JsonSource.CACHE, null)
  }

  fun supplementIdentity(
    envelope: RelightModelEnvelope,
    identity: RelightModelIdentity,
    queryChipset: String,
  ): RelightModelEnvelope {
    // Only no_change envelopes accept a supplied identity. A model object is created if absent,
    // and its four identity fields are overwritten.
    require(envelope.action == "no_change") { "Only no_change can be supplemented" }
    val json = JSONObject(envelope.json.toString())
    val data = json.getJSONObject("data")
    val model = data.optJSONObject("model") ?: JSONObject().also { data.put("model", it) }
    model.put("chipType", identity.chipType).put("inferArch", identity.inferArch)
      .put("modelName", identity.modelName).put("versionCode", identity.versionCode)
    // LOCAL_IDENTITY parsing allows versionCode 0 for the identity.
    return parseEnvelope(json, JsonSource.LOCAL_IDENTITY, normalizeChipset(queryChipset))
  }

  private fun parseModelInfo(model: JSONObject, allowZeroVersion: Boolean): RelightModelDescriptor {
    val chipType = model.requireString("chipType")
    val inferArch = model.requireString("inferArch")
    val modelName = model.requireString("modelName")
    val modelVersion = model.requireString("modelVersion")
    val versionCode = model.requireLong("versionCode")
    require(versionCode > 0L || (allowZeroVersion && versionCode == 0L)) { "versionCode must be positive" }
    val declaredBytes = model.requireLong("totalFileSizeBytes")
    require(declaredBytes >= 0L) { "totalFileSizeBytes must be non-negative" }
    require(model.has("files") && !model.isNull("files")) { "Missing files" }
    val files = model.optJSONArray("files") ?: throw IllegalArgumentException("files must be an array")
    require(files.length() > 0) { "files must not be empty" }
    val staticRoles = ArrayList<RelightModelFile>(files.length())
    val staticFileNames = HashSet<String>()
    var actualBytes = 0L
    // Each file needs a role, a safe name, a positive size, a 64-hex-digit sha256, an absolute
    // HTTPS URL with a host and a non-negative expiry.
    for (index in 0 until files.length()) {
      val file = files.optJSONObject(index) ?: throw IllegalArgumentException("files[$index] must be an object")
      val role = file.requireString("fileRole")
      val name = file.requireString("fileName")
      require(isSafeFileName(name)) { "Unsafe fileName" }
      val bytes = file.requireLong("fileSizeBytes")
      require(bytes > 0L) { "fileSizeBytes must be positive" }
      val sha256 = file.requireString("sha256")
      require(sha256.matches(sha256Pattern)) { "Invalid sha256" }
      val url = file.requireString("downloadUrl")
      // A URL that URI cannot parse becomes null and fails the check below.
      val absolute = runCatching { URI(url) }.getOrNull()
      require(absolute?.isAbsolute == true && absolute.scheme.equals("https", ignoreCase = true) &&
        !absolute.host.isNullOrEmpty()) { "downloadUrl must be absolute HTTPS" }
      val expiresAt = file.requireLong("downloadUrlExpiresAt")
      require(expiresAt >= 0L) { "downloadUrlExpiresAt must be non-negative" }
      staticRoles += RelightModelFile(role, name, bytes, sha256, url, expiresAt)
      // The duplicate check runs after the file is added to the list, but a failure throws, so the
      // list is discarded.
      require(staticFileNames.add(name)) { "Duplicate fileName" }
      // addExact throws ArithmeticException on overflow, not IllegalArgumentException.
      actualBytes = Math.addExact(actualBytes, bytes)
    }
    require((inferArch == "QNN" || inferArch == "TFLITE")) { "Unsupported inferArch" }
    // Roles beyond the required pair are allowed. QNN needs "bin" and "json", and TFLITE needs
    // "tflite" and "json".
    val roles = staticRoles.mapTo(HashSet(), RelightModelFile::fileRole)
    if (inferArch == "QNN") {
      require("bin" in roles && "json" in roles) { "QNN model roles are incomplete" }
    } else {
      require("tflite" in roles && "json" in roles) { "TFLITE model roles are incomplete" }
    }
    // The sanitized results are discarded. These calls only make unusable names throw.
    sanitizePathComponent(chipType, uppercase = true)
    sanitizePathComponent(modelName, uppercase = false)
    // Keep the stored total in line with the sum of the listed file sizes.
    if (declaredBytes != actualBytes) {
      // For example, a declared 100 with files of 40 and 70 bytes writes 110 back into the
      // caller's JSON, which the envelope keeps.
      model.put("totalFileSizeBytes", actualBytes)
    }
    return RelightModelDescriptor(
      chipType, inferArch, modelName, modelVersion, versionCode,
      actualBytes, staticRoles,
    )
  }

  /**
   * Turns chipType/modelName into a path component of at most 64 characters made of
   * letters, digits, '.', '_' and '-'; throws when nothing usable remains.
   */
  private fun sanitizePathComponent(value: String, uppercase: Boolean): String {
    // For example, "  ..my model!!  " trims to "..my model!!". Replacing unsafe characters gives
    // "..my_model__", collapsing underscores gives "..my_model_", and stripping edge separators
    // gives "my_model".
    val normalized = if (uppercase) normalizeChipset(value) else value.trim()
    val safe = normalized.replace(unsafeCharPattern, "_")
      .replace(repeatedUnderscore, "_")
      .replace(edgeSeparators, "")
    require(safe.isNotEmpty() && safe != "." && safe != ".." && safe.length <= 64) {
      "Unsafe or empty model path component"
    }
    return safe
  }

  private fun JSONObject.requireString(key: String): String {
    require(has(key) && !isNull(key)) { "Missing $key" }
    val value = opt(key)
    // Values of other JSON types, such as numbers or booleans, are rejected rather than converted
    // to text.
    require(value is String && value.isNotEmpty()) { "$key must be a non-empty string" }
    return value
  }

  private fun JSONObject.optionalString(key: String): String? =
    if (has(key) && !isNull(key)) requireString(key) else null

  private fun JSONObject.requireLong(key: String): Long {
    require(has(key) && !isNull(key)) { "Missing $key" }
    val value = opt(key)
    // A Double such as 3.0 prints as "3.0" and fails the pattern. A digit string that is too long
    // for Long fails toLongOrNull.
    require(value is Number) { "$key must be an integer" }
    val literal = value.toString()
    require(integerPattern.matches(literal)) { "$key must be an integer" }
    return literal.toLongOrNull() ?: throw IllegalArgumentException("$key is outside Long range")
  }

  /**
   * This checks the raw JSON chipType on its own, without reparsing. A missing or null chipType
   * passes.
   */
  fun verifyChipset(envelope: RelightModelEnvelope, queryChipset: String) {
    val model = envelope.json.getJSONObject("data").optJSONObject("model")
    require(model == null || !model.has("chipType") || model.isNull("chipType") ||
      normalizeChipset(model.requireString("chipType")) == normalizeChipset(queryChipset))
    { "chipType does not match query chipset" }
  }
}
