/*
 * Loads the bundled immersive onboarding manifest from assets, checks that its three pages parse
 * against the manifest's own locale list, then edits copies of the first page or of the root and
 * asserts which ManifestError reason the parser throws. The page helper deep-copies before
 * editing, so every rejection case starts from the same valid page and the shared root never
 * changes. Root checks run parseSchemaVersion before parseSupportedLocales on one copy, so either
 * call may be the one that throws.
 */
package app.onboarding

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner

/** The immersive onboarding shows only pages of its bundled manifest that pass these rules. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnboardingManifestParserTest {
    /**
     * Read through Robolectric's application context when the test instance is built, so a missing
     * or malformed asset fails before the test body runs.
     */
    private val root = JsonParser.parseString(ApplicationProvider.getApplicationContext<Context>().assets
        .open("onboarding_immersive/default/manifest.json").bufferedReader().readText()).asJsonObject

    /**
     * deepCopy keeps each case's edit off the shared root.
     */
    private fun page(edit: JsonObject.() -> Unit = {}) = root["pages"].asJsonArray[0].asJsonObject.deepCopy().apply(edit)
    private fun JsonObject.media() = this["media"].asJsonObject
    /**
     * The default list is the manifest's own supportedLocales; passing another list checks the
     * page's locales against what the caller supports.
     */
    private fun reason(locales: List<String> = listOf("zh-Hans", "zh-Hant", "en"), edit: JsonObject.() -> Unit) =
        assertThrows(ManifestException::class.java) { OnboardingManifestParser.parsePage(page(edit), locales) }.reason

    @Test
    fun bundledPagesParseAndUnsafeOrIncompletePagesAreRejected() {
        // The locale list returned by parseSupportedLocales is the one handed to parsePage for
        // every page.
        assertEquals(1, OnboardingManifestParser.parseSchemaVersion(root))
        val locales = OnboardingManifestParser.parseSupportedLocales(root)
        assertEquals(listOf("zh-Hans", "zh-Hant", "en"), locales)
        val pages = root["pages"].asJsonArray.map { OnboardingManifestParser.parsePage(it.asJsonObject, locales) }
        assertEquals(listOf("page_1", "page_2", "page_3"), pages.map { it.id })
        assertEquals("media/page_1.png", pages[0].media.path)
        assertEquals(MediaType.IMAGE, pages[0].media.type)
        assertEquals(setOf("zh-Hans", "zh-Hant", "en"), pages[2].localizations.keys)

        // A parent step, a leading slash, an empty segment or a backslash each gives
        // UNSAFE_MEDIA_PATH rather than the general MANIFEST_INVALID.
        assertEquals(ManifestError.UNSAFE_MEDIA_PATH, reason { media().addProperty("path", "media/../secret.png") })
        assertEquals(ManifestError.UNSAFE_MEDIA_PATH, reason { media().addProperty("path", "/data/media/a.png") })
        assertEquals(ManifestError.UNSAFE_MEDIA_PATH, reason { media().addProperty("path", "media//a.png") })
        assertEquals(ManifestError.UNSAFE_MEDIA_PATH, reason { media().addProperty("path", "media\\a.png") })
        // A video MIME type, a 64-character hash in upper case and an unexpected poster object all
        // count as MANIFEST_INVALID.
        assertEquals(ManifestError.MANIFEST_INVALID, reason { media().addProperty("mimeType", "video/mp4") })
        assertEquals(ManifestError.MANIFEST_INVALID, reason { media().addProperty("sha256", "A".repeat(64)) })
        assertEquals(ManifestError.MANIFEST_INVALID, reason { media().add("poster", JsonObject()) })
        // Ids are case-sensitive, so Page_1 fails where page_1 passes, and a title of only spaces
        // counts as empty.
        assertEquals(ManifestError.MANIFEST_INVALID, reason { addProperty("id", "Page_1") })
        assertEquals(ManifestError.MANIFEST_INVALID, reason { this["localizations"].asJsonObject["en"].asJsonObject.addProperty("title", "  ") })
        // Dropping a locale, narrowing the caller's list or removing localizations entirely all
        // give LOCALE_MISSING, so a page with a locale the caller lacks fails as well as one
        // missing a locale.
        assertEquals(ManifestError.LOCALE_MISSING, reason { this["localizations"].asJsonObject.remove("en") })
        assertEquals(ManifestError.LOCALE_MISSING, reason(listOf("zh-Hans", "en")) {})
        assertEquals(ManifestError.LOCALE_MISSING, reason { remove("localizations") })

        // schemaVersion must be a JSON number (the string "1" fails), and supportedLocales must be
        // a non-empty array of strings; an array of eleven is also refused.
        fun rootFails(edit: JsonObject.() -> Unit) = assertEquals(ManifestError.MANIFEST_INVALID,
            assertThrows(ManifestException::class.java) {
                root.deepCopy().apply(edit).let { OnboardingManifestParser.parseSchemaVersion(it); OnboardingManifestParser.parseSupportedLocales(it) }
            }.reason)
        rootFails { addProperty("schemaVersion", "1") }
        rootFails { add("supportedLocales", JsonParser.parseString("[]")) }
        rootFails { add("supportedLocales", JsonParser.parseString((1..11).joinToString(",", "[", "]") { "\"l$it\"" })) }
        rootFails { add("supportedLocales", JsonParser.parseString("[\"en\", 3]")) }
    }
}
