/*
 * Builds a successful server answer for one relight model with two files, parses it with
 * ModelEnvelopes.parseEnvelope for a source and a device chipset, and checks the values the
 * envelope derives. The parsed envelope then goes through withQueryTime, whose JSON must parse
 * again as a CACHE source, and through hasUnexpiredFiles, which weighs the files' URL expiry
 * against a time and a margin. Each rejection case edits one field of a fresh answer and expects
 * IllegalArgumentException.
 */
package app.relight

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The relight model download accepts the server's model answer, and its cached copy, only under these rules. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelEnvelopesTest {
    /**
     * Every file gets the same lower-case 64-character hash and an https URL expiring at 500_000;
     * cases change one field of one file.
     */
    private fun file(role: String, name: String, size: Long) = JSONObject().put("fileRole", role).put("fileName", name)
        .put("fileSizeBytes", size).put("sha256", "a".repeat(64)).put("downloadUrl", "https://cdn.example/m/$name").put("downloadUrlExpiresAt", 500_000L)

    /**
     * totalFileSizeBytes is set to 1 on purpose, because the parser replaces it with the sum of
     * the file sizes, 100 + 20 = 120. The edit block runs on the model object, not on the root.
     */
    private fun answer(edit: JSONObject.() -> Unit = {}) = JSONObject().put("code", "SUCCESS").put("data", JSONObject()
        .put("supported", true).put("action", "download").put("reason", "matched").put("model", JSONObject()
            .put("chipType", "sm8550").put("inferArch", "QNN").put("modelName", "relight v2").put("modelVersion", "2.0")
            .put("versionCode", 3).put("totalFileSizeBytes", 1).put("files", org.json.JSONArray()
                .put(file("bin", "model.bin", 100)).put(file("json", "model.json", 20))))).apply { getJSONObject("data").getJSONObject("model").edit() }

    /**
     * The default chipset is the upper-case SM8550 against the model's sm8550, so the chipset
     * match ignores case.
     */
    private fun rejects(source: JsonSource = JsonSource.SERVER, chipset: String? = "SM8550", edit: JSONObject.() -> Unit) =
        assertThrows(IllegalArgumentException::class.java) { ModelEnvelopes.parseEnvelope(answer(edit), source, chipset) }

    @Test
    fun acceptsMatchingDownloadsAndRejectsUnsafeOrInconsistentOnes() {
        val env = ModelEnvelopes.parseEnvelope(answer(), JsonSource.SERVER, "SM8550")
        assertEquals(120L, env.model!!.totalFileSizeBytes)
        // The corrected total is written back into the envelope's JSON, not only into the parsed
        // model.
        assertEquals(120L, env.json.getJSONObject("data").getJSONObject("model").getLong("totalFileSizeBytes"))
        // The answer has no ttlSeconds, and the envelope reports 1800.
        assertEquals(1800L, env.ttlSeconds)
        assertEquals(RelightModelIdentity("sm8550", "QNN", "relight v2", 3), env.identity)
        // withQueryTime trims and upper-cases the chipset it stores. A CACHE parse then accepts a
        // different chipset and yields an equal model.
        val cached = ModelEnvelopes.withQueryTime(env, 42, " sm8550 ")
        assertEquals(42L, cached.queryTimeMs); assertEquals("SM8550", cached.queryChipset)
        assertEquals(cached.model, ModelEnvelopes.parseEnvelope(JSONObject(cached.json.toString()), JsonSource.CACHE, "OTHER").model)
        // Both calls use the files' 500_000 expiry. The second fails although 300_001 + 200 is far
        // below it, so the margin is not added in the same unit as the time.
        assertTrue(ModelEnvelopes.hasUnexpiredFiles(env, 200_000, 300))
        assertEquals(false, ModelEnvelopes.hasUnexpiredFiles(env, 300_001, 200))
        // Spaces become underscores in both chipset and name, the chipset is trimmed and
        // upper-cased, and the parts join as chipset, name and version code with double
        // underscores.
        assertEquals("SM_8550__relight_v2__3", ModelEnvelopes.buildCacheKey(3, " sm 8550", "relight v2"))

        // A no_change answer needs no model, and a negative ttlSeconds comes out as 0.
        val upToDate = JSONObject("""{"code":"SUCCESS","data":{"supported":true,"action":"no_change","reason":"up_to_date","ttlSeconds":-5}}""")
        ModelEnvelopes.parseEnvelope(upToDate, JsonSource.SERVER, "SM8550").let { assertNull(it.model); assertEquals(0L, it.ttlSeconds) }

        rejects(chipset = "SM8650") {}
        // versionCode must be a positive integer; 3.0 is refused although it is equal in value.
        rejects { put("versionCode", 0) }
        rejects { put("versionCode", 3.0) }
        rejects { put("inferArch", "CPU") }
        rejects { put("modelName", "!!") }
        // Both file roles are required. Names are refused for a parent step, for model_info.json,
        // or when the same name is used twice.
        rejects { put("files", org.json.JSONArray().put(file("bin", "model.bin", 100))) }
        rejects { put("files", org.json.JSONArray().put(file("bin", "../model.bin", 100)).put(file("json", "model.json", 20))) }
        rejects { put("files", org.json.JSONArray().put(file("bin", "model_info.json", 100)).put(file("json", "model.json", 20))) }
        rejects { put("files", org.json.JSONArray().put(file("bin", "m.bin", 1)).put(file("json", "m.bin", 2))) }
        // Download URLs must be https and hashes must be hex.
        rejects { getJSONArray("files").getJSONObject(0).put("downloadUrl", "http://cdn.example/m") }
        rejects { getJSONArray("files").getJSONObject(0).put("sha256", "z".repeat(64)) }
        rejects(JsonSource.LOCAL_MODEL_MAPPING) {}
        assertThrows(IllegalArgumentException::class.java) {
            // A non-SUCCESS code fails even without a model, and a reason of matched with no model
            // fails too.
            ModelEnvelopes.parseEnvelope(JSONObject(upToDate.toString()).put("code", "FAIL"), JsonSource.SERVER, null)
        }
        assertThrows(IllegalArgumentException::class.java) {
            ModelEnvelopes.parseEnvelope(JSONObject(upToDate.toString().replace("up_to_date", "matched")), JsonSource.SERVER, null)
        }
    }
}
