/*
 * Validates relight debug inputs: preset JSON shape, single path segments, signed download URLs,
 * and a compare context that is parsed and then cross-checked against the expected set code and an
 * optional preset. The Boolean checks return false on bad input. Everything else throws
 * IllegalArgumentException at the first failed rule. parseCompareContext builds on
 * requireNonBlankString and requirePositiveLong, so their trimming and number rules apply to its
 * fields too.
 */
package app.relight

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import kotlin.text.Regex
import org.json.JSONObject

internal object RelightDebugStore {
    @JvmField
    val allowedHosts: Set<String> = setOf("portal.vendor.example", "pre-portal.vendor.example")

    @JvmField
    val sha256Regex = Regex("")

    @JvmField
    val safeRegex = Regex("")

    // Drops a two-character prefix before lowercasing.
    fun normalizeKey(value: String?): String = value.orEmpty().trim()
        .let { if (it.startsWith("")) it.drop(2).trim() else it }
        .trim(*charArrayOf())
        .lowercase()

    /**
     * Version must be a non-blank JSON string, so a numeric version fails. The scene_id must equal
     * expectedSetCode exactly, and data must be an object.
     */
    fun isValidPreset(preset: JSONObject, expectedSetCode: String): Boolean = preset.optString("type") == "lighting-lab-weiglow-params" &&
        preset.opt("version") is String &&
        (preset.opt("version") as String).isNotBlank() &&
        preset.optString("scene_id") == expectedSetCode &&
        preset.optJSONObject("data") != null

    /**
     * Example: "set_01" passes, while "a/b", "..", an empty string or a 129-character value fail,
     * so the value can stand as one directory name.
     */
    fun isSafePathSegment(value: String): Boolean = value.length in 1..128 &&
        value != "." &&
        value != ".." &&
        !value.any { it == '/' || it == '\\' || it.isISOControl() }

    fun parseCompareContext(
        value: JSONObject,
        expectedSetCode: String,
        presetObject: JSONObject?,
    ): RelightDebugCompareContext {
        // Fields are checked in source order, and the first failing rule throws its message.
        require(value.optString("schema") == "weiglow-compare-context@1") { "compareContext.schema 不受支持" }
        val senderSetCode = requireNonBlankString(value, "setCode")
        // The sender's set code must be a safe path segment before it is compared with the
        // expected one.
        require(isSafePathSegment(senderSetCode)) { "compareContext.setCode 无效" }
        val batchName = requireNonBlankString(value, "batchName")
        // The length limit is checked on the trimmed batch name.
        require(batchName.length <= 64) { "compareContext.batchName 过长" }
        val senderPresetVersion = requireNonBlankString(value, "presetVersion")
        val snapshotSha256 = requireNonBlankString(value, "presetSnapshotSha256")
            .also { require(sha256Regex.matches(it)) { "compareContext.presetSnapshotSha256 无效" } }
        // Instant.parse needs an ISO-8601 instant in UTC. A parse failure is rethrown with the
        // original as its cause.
        val issuedAt = runCatching { Instant.parse(requireNonBlankString(value, "issuedAt")) }
            .getOrElse { throw IllegalArgumentException("compareContext.issuedAt 无效", it) }
        // If setId is absent or JSON null, it becomes null. If present, it must be a positive
        // whole number.
        val senderSetId = if (value.has("setId") && !value.isNull("setId")) requirePositiveLong(value, "setId") else null
        val senderPresetId = requirePositiveLong(value, "presetId")

        return RelightDebugCompareContext(
            setId = senderSetId,
            setCode = senderSetCode,
            batchName = batchName,
            presetId = senderPresetId,
            presetVersion = senderPresetVersion,
            presetSnapshotSha256 = snapshotSha256,
            issuedAt = issuedAt,
        ).also { compareContext ->
            require(compareContext.setCode == expectedSetCode) { "compareContext.setCode 不一致" }
            // Cross-checks run only when a preset is given. A preset lacking a valid preset_id or
            // version throws that key's error instead of a mismatch.
            presetObject?.let { preset ->
                require(compareContext.presetId == requirePositiveLong(preset, "preset_id")) { "compareContext.presetId 不一致" }
                require(compareContext.presetVersion == requireNonBlankString(preset, "version")) { "compareContext.presetVersion 不一致" }
            }
        }
    }

    // Accepts only HTTPS URLs without user info, on an OSS host, carrying both a signature and an expiry parameter.
    fun verifyOssSignedUrl(url: String) {
        // A URISyntaxException is wrapped, so every rejection surfaces as
        // IllegalArgumentException.
        val uri = runCatching { URI(url) }
            .getOrElse { throw IllegalArgumentException("OSS 签名下载地址无效", it) }
        // The host is null for relative or opaque URIs. It becomes empty here, which then fails
        // the host check.
        val host = uri.host.orEmpty().lowercase()
        // Only parameter names count, taken before the first '=', URL-decoded and lowercased, so
        // "X-OSS-Expires" matches. Names that fail to decode are dropped.
        val queryNames = uri.rawQuery.orEmpty()
            .split(*charArrayOf())
            .mapNotNull { pair -> pair.substringBefore('=').takeIf { it.isNotEmpty() }?.let { runCatching { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }.getOrNull()?.lowercase() } }
            .toSet()
        val isOss = host == "files.vendor.example" || host.endsWith(".aliyuncs.com")
        val hasSignature = queryNames.contains("signature") || queryNames.contains("x-oss-signature")
        val hasExpires = queryNames.contains("expires") || queryNames.contains("x-oss-expires")
        require(uri.scheme == "https" && uri.rawUserInfo == null && isOss && hasSignature && hasExpires) { "OSS 签名下载地址不安全" }
    }

    /**
     * A missing key reads as empty, and whitespace-only values are rejected. The returned string
     * is trimmed, and the error message is just the key.
     */
    fun requireNonBlankString(value: JSONObject, key: String): String = value.optString(key).trim().takeIf { it.isNotEmpty() }
        ?: throw IllegalArgumentException(key)

    fun requirePositiveLong(value: JSONObject, key: String): Long {
        // Only JSON numbers pass, so a string such as "5" is rejected.
        val rawValue = value.opt(key) as? Number ?: throw IllegalArgumentException("$key 必须为正整数")
        // NaN or infinite doubles do not parse here and are rejected.
        val decimal = rawValue.toString().toBigDecimalOrNull() ?: throw IllegalArgumentException("$key 必须为正整数")
        // Example: 5.0 yields 5, while 5.5 or 1.0E20 throw because the value has a fraction or
        // exceeds Long's range.
        val longValue = runCatching { decimal.longValueExact() }
            .getOrElse { throw IllegalArgumentException("$key 必须为正整数", it) }
        // Zero and negative values are rejected.
        require(longValue > 0L) { "$key 必须为正整数" }
        return longValue
    }
}
