/*
 * Validates pieces of a Gson-parsed onboarding manifest and stops at the first bad value by
 * throwing ManifestException with a ManifestError. String fields are read through readString and
 * nested objects through the jsonObject accessor, so a missing key, a wrong JSON type, a blank
 * value or a value over its length limit all end in fail. parsePage takes a locale list, such as
 * the one parseSupportedLocales returns, and requires each page's localizations to match it
 * exactly. Media and poster paths that fail isSafeMediaPath report UNSAFE_MEDIA_PATH rather than
 * MANIFEST_INVALID.
 */
package app.onboarding

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal object OnboardingManifestParser {
    val knownLocales = setOf("zh-Hans", "zh-Hant", "en")
    /**
     * Matches the whole string: a lowercase letter or digit first, then up to 63 of those or '.',
     * '_', '-', so an id has 1 to 64 characters and "Intro" fails on the capital letter.
     */
    val idPattern = Regex("[a-z0-9][a-z0-9._-]{0,63}")
    private val sha256Pattern = Regex("[0-9a-f]{64}")

    /**
     * Accepts only a JSON number, so a quoted "2" is rejected; any error while converting to Int
     * also becomes MANIFEST_INVALID.
     */
    fun parseSchemaVersion(json: JsonObject): Int {
        val element = json["schemaVersion"] ?: fail(ManifestError.MANIFEST_INVALID)
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
            fail(ManifestError.MANIFEST_INVALID)
        }
        return try {
            element.asInt
        } catch (e: RuntimeException) {
            fail(ManifestError.MANIFEST_INVALID)
        }
    }

    fun parseSupportedLocales(json: JsonObject): List<String> {
        val element = json["supportedLocales"] ?: fail(ManifestError.MANIFEST_INVALID)
        if (!element.isJsonArray) fail(ManifestError.MANIFEST_INVALID)
        val array = element.asJsonArray
        // The array needs 1 to 10 entries, and each must be a non-empty string of at most 32
        // characters after trimming; the order of the entries is kept.
        if (array.size() !in 1..10) fail(ManifestError.MANIFEST_INVALID)
        return array.map { item ->
            if (!item.isJsonPrimitive || !item.asJsonPrimitive.isString) fail(ManifestError.MANIFEST_INVALID)
            val locale = item.asString.trim()
            if (locale.isEmpty() || locale.length > 32) fail(ManifestError.MANIFEST_INVALID)
            locale
        }
    }

    fun parsePage(json: JsonObject, supportedLocales: List<String>): OnboardingImmersivePageConfig {
        val id = readString(json, "id", 64)
        if (!idPattern.matches(id)) fail(ManifestError.MANIFEST_INVALID)

        val mediaElement = json["media"] ?: fail(ManifestError.MANIFEST_INVALID)
        val media = mediaElement.jsonObject
        val type = when (readString(media, "type", 16)) {
            "image" -> MediaType.IMAGE
            "video" -> MediaType.VIDEO
            else -> fail(ManifestError.MANIFEST_INVALID)
        }
        val mediaPath = readString(media, "path", 256)
        if (!isSafeMediaPath(mediaPath)) fail(ManifestError.UNSAFE_MEDIA_PATH)
        val mimeType = readString(media, "mimeType", 64)
        val allowedMime = when (type) {
            MediaType.IMAGE -> setOf("image/png", "image/jpeg", "image/webp")
            MediaType.VIDEO -> setOf("video/mp4")
        }
        if (mimeType !in allowedMime) fail(ManifestError.MANIFEST_INVALID)
        val sha256 = readString(media, "sha256", 64)
        if (!sha256Pattern.matches(sha256)) fail(ManifestError.MANIFEST_INVALID)

        val posterElement = media["poster"]
        val poster = posterElement?.let { element ->
            if (type != MediaType.VIDEO || element.isJsonNull) fail(ManifestError.MANIFEST_INVALID)
            val poster = element.jsonObject
            val path = readString(poster, "path", 256)
            if (!isSafeMediaPath(path)) fail(ManifestError.UNSAFE_MEDIA_PATH)
            val posterMime = readString(poster, "mimeType", 64)
            if (posterMime !in setOf("image/png", "image/jpeg", "image/webp")) fail(ManifestError.MANIFEST_INVALID)
            val posterSha = readString(poster, "sha256", 64)
            if (!sha256Pattern.matches(posterSha)) fail(ManifestError.MANIFEST_INVALID)
            ImmersivePosterConfig(path, posterMime, posterSha)
        }

        val mediaConfig = ImmersiveMediaConfig(type, mediaPath, mimeType, sha256, poster)
        val localizationsElement = json["localizations"] ?: fail(ManifestError.LOCALE_MISSING)
        val localizations = localizationsElement.jsonObject
        // The keys must equal the locale set exactly, so with locales [en, zh-Hans] both {en} and
        // {en, zh-Hans, fr} fail as LOCALE_MISSING.
        if (localizations.keySet() != supportedLocales.toSet()) fail(ManifestError.LOCALE_MISSING)
        val localeConfigs = buildMap(supportedLocales.size) {
            supportedLocales.forEach { locale ->
                val copy = localizations[locale] ?: fail(ManifestError.LOCALE_MISSING)
                // A copy entry that is not an object fails as MANIFEST_INVALID, not
                // LOCALE_MISSING, and the map is filled in supportedLocales order.
                val copyObject = copy.jsonObject
                put(
                    locale,
                    OnboardingImmersivePageLocalization(
                        title = readString(copyObject, "title", 120),
                        subtitle = readString(copyObject, "subtitle", 500),
                    ),
                )
            }
        }
        return OnboardingImmersivePageConfig(id, mediaConfig, localeConfigs)
    }

    val JsonElement.jsonObject: JsonObject
        get() {
            if (!isJsonObject) fail(ManifestError.MANIFEST_INVALID)
            return asJsonObject
        }

    /**
     * A missing key, a non-string value and a blank string all become empty and fail; the limit
     * applies after trimming, so "  abc  " passes a limit of 3.
     */
    fun readString(json: JsonObject, key: String, maxLength: Int): String {
        val value = json[key]
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.trim()
            .orEmpty()
        if (value.isEmpty() || value.length > maxLength) fail(ManifestError.MANIFEST_INVALID)
        return value
    }

    // Only relative paths under "media/" without empty, "." or ".." segments are accepted.
    private fun isSafeMediaPath(path: String): Boolean {
        if (path != path.trim() || !path.startsWith("media/")) return false
        if (path.contains('\\') || path.contains(':') || path.startsWith('/')) return false
        // Splitting on '/' exposes bad segments: "media/" leaves an empty last segment and
        // "media/../x" has "..", so both are rejected, while "media/intro/hero.webp" passes.
        return path.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
    }

    /**
     * Its return type is Nothing, so it can end elvis and when branches; the exception it throws
     * never has a cause.
     */
    fun fail(reason: ManifestError): Nothing = throw ManifestException(reason, null)
}
