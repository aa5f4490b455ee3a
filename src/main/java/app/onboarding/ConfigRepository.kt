/*
 * Loads the onboarding manifest once, checks its schema, ids, locales and pages, verifies every
 * referenced media file against its SHA-256, and caches the result. resolve then maps a requested
 * locale tag onto a supported locale and builds pages with asset URLs. A mutex plus a volatile
 * cache let concurrent callers share one load. Read and parse failures become ManifestException
 * with a specific error kind, while cancellation passes through unchanged.
 */
package app.onboarding

import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ConfigRepository(
    private val source: AssetSource
) {
    private val mutex = Mutex()
    /**
     * Written only after loading and verification both succeed; a failed load leaves it null, so
     * the next call tries again.
     */
    @Volatile private var cachedConfig: ImmersivePackageConfig? = null

    suspend fun loadConfig(): ImmersivePackageConfig {
        // Fast path without the lock; the repeated check under the lock stops a second load when
        // two callers race past here.
        cachedConfig?.let { return it }
        return mutex.withLock {
            cachedConfig ?: withContext(Dispatchers.IO) {
                // ManifestException and cancellation pass through as they are; any other read
                // failure becomes MANIFEST_INVALID.
                val raw = try {
                    source.readManifest().toString(Charsets.UTF_8)
                } catch (error: ManifestException) {
                    throw error
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    throw ManifestException(ManifestError.MANIFEST_INVALID, error)
                }

                val config = try {
                    val root = with(OnboardingManifestParser) { JsonParser.parseString(raw).jsonObject }
                    val schemaVersion = OnboardingManifestParser.parseSchemaVersion(root)
                    if (schemaVersion != 1) OnboardingManifestParser.fail(ManifestError.UNSUPPORTED_SCHEMA)
                    val packageId = OnboardingManifestParser.readString(root, "packageId", 64)
                    if (!OnboardingManifestParser.idPattern.matches(packageId)) {
                        OnboardingManifestParser.fail(ManifestError.MANIFEST_INVALID)
                    }
                    val configVersion = OnboardingManifestParser.readString(root, "configVersion", 64)
                    val defaultLocale = OnboardingManifestParser.readString(root, "defaultLocale", 32)
                    if (defaultLocale != "zh-Hans") OnboardingManifestParser.fail(ManifestError.LOCALE_MISSING)
                    val supportedLocales = OnboardingManifestParser.parseSupportedLocales(root)
                    // Rejects duplicate tags, a list lacking any known locale, or one without the
                    // default; e.g. [zh-Hans, zh-Hans] fails because its set has size 1.
                    if (supportedLocales.toSet().size != supportedLocales.size ||
                        !supportedLocales.containsAll(OnboardingManifestParser.knownLocales) ||
                        !supportedLocales.contains(defaultLocale)
                    ) {
                        OnboardingManifestParser.fail(ManifestError.LOCALE_MISSING)
                    }
                    val rawPages = root.get("pages")?.takeIf { it.isJsonArray }?.asJsonArray
                        ?: OnboardingManifestParser.fail(ManifestError.MANIFEST_INVALID)
                    // A missing or non-array pages field has already failed above; here the count
                    // must be 1 to 20.
                    if (rawPages.size() !in 1..20) OnboardingManifestParser.fail(ManifestError.MANIFEST_INVALID)
                    val pages = rawPages.map { page ->
                        OnboardingManifestParser.parsePage(
                            with(OnboardingManifestParser) { page.jsonObject },
                            supportedLocales
                        )
                    }
                    // E.g. page ids a, b, a give a set of size 2 against 3 pages and fail.
                    if (pages.map { it.id }.toSet().size != pages.size) {
                        OnboardingManifestParser.fail(ManifestError.MANIFEST_INVALID)
                    }
                    ImmersivePackageConfig(
                        schemaVersion = schemaVersion,
                        packageId = packageId,
                        configVersion = configVersion,
                        defaultLocale = defaultLocale,
                        supportedLocales = supportedLocales,
                        pages = pages
                    )
                } catch (error: ManifestException) {
                    throw error
                } catch (error: RuntimeException) {
                    // Malformed JSON, wrong element types and failed casts surface as runtime
                    // exceptions and are reported as MANIFEST_INVALID.
                    throw ManifestException(ManifestError.MANIFEST_INVALID, error)
                }

                // Every referenced media file (and poster) must exist and match its declared SHA-256.
                config.pages.flatMap { page ->
                    buildList {
                        // Each page adds its media and, if present, its poster; the distinct step
                        // hashes a path shared by several entries once, checking only the first
                        // entry's hash.
                        add(VerifiedMediaAsset(page.media.path, page.media.sha256))
                        page.media.poster?.let { add(VerifiedMediaAsset(it.path, it.sha256)) }
                    }
                }.distinctBy { it.path }.forEach { media ->
                    val bytes = try {
                        source.readAsset(media.path)
                    } catch (error: ManifestException) {
                        throw error
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // An unreadable media file is reported as MEDIA_MISSING, unlike a manifest
                        // read failure.
                        throw ManifestException(ManifestError.MEDIA_MISSING, error)
                    }
                    // The digest becomes lowercase hex, two digits per byte, so the comparison is
                    // case-sensitive and an uppercase manifest hash never matches.
                    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                        .joinToString("") { "%02x".format(Locale.ROOT, it) }
                    if (digest != media.sha256) {
                        throw ManifestException(ManifestError.MEDIA_HASH_MISMATCH, null)
                    }
                }

                config
            }.also { cachedConfig = it }
        }
    }

    suspend fun resolve(requestedLocaleTag: String): ImmersiveContent {
        val config = loadConfig()
        // A case-insensitive exact match wins first, so "EN" gives "en" when listed; otherwise the
        // tag is parsed and matched by language.
        val resolvedLocale = config.supportedLocales.firstOrNull {
            it.equals(requestedLocaleTag, ignoreCase = true)
        } ?: Locale.forLanguageTag(requestedLocaleTag).let { locale ->
            when {
                locale.language.equals("zh", ignoreCase = true) -> {
                    // Script is checked before region, so zh-Hant-CN gives zh-Hant; without a
                    // known script or listed region, Chinese falls to zh-Hans.
                    val chineseLocale = when {
                        locale.script.equals("Hant", ignoreCase = true) -> "zh-Hant"
                        locale.script.equals("Hans", ignoreCase = true) -> "zh-Hans"
                        locale.country.uppercase(Locale.ROOT) in RegionCodes.traditionalChinaRegions -> "zh-Hant"
                        locale.country.uppercase(Locale.ROOT) in RegionCodes.simplifiedChinaRegions -> "zh-Hans"
                        else -> "zh-Hans"
                    }
                    // A Chinese variant the manifest lacks falls back to the default locale, not
                    // to the other variant.
                    if (chineseLocale in config.supportedLocales) chineseLocale else config.defaultLocale
                }
                locale.language.equals("en", ignoreCase = true) &&
                    "en" in config.supportedLocales -> "en"
                else -> config.defaultLocale
            }
        }

        // mapTo walks pages in manifest order; resolvedLocale is always a supported locale or the
        // default, which loading requires to be supported.
        val pages = config.pages.mapTo(ArrayList()) { page ->
            val localized = page.localizations.getValue(resolvedLocale)
            ImmersivePage(
                id = page.id,
                media = when (page.media.type) {
                    MediaType.IMAGE -> {
                        val imageUrl = source.assetUrl(page.media.path, page.media.type)
                        if (imageUrl.isBlank()) throw ManifestException(ManifestError.MEDIA_MISSING, null)
                        Image(imageUrl)
                    }
                    MediaType.VIDEO -> {
                        val videoUrl = source.assetUrl(page.media.path, page.media.type)
                        if (videoUrl.isBlank()) throw ManifestException(ManifestError.MEDIA_MISSING, null)
                        // The poster is always built as an image URL; a video without a poster
                        // gets null.
                        val posterUrl = page.media.poster?.let { poster ->
                            source.assetUrl(poster.path, MediaType.IMAGE).ifBlank {
                                throw ManifestException(ManifestError.MEDIA_MISSING, null)
                            }
                        }
                        Video(videoUrl, posterUrl)
                    }
                },
                title = localized.title,
                subtitle = localized.subtitle
            )
        }
        return ImmersiveContent(config.packageId, config.configVersion, pages)
    }
}
