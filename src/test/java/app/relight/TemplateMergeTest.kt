/*
 * Merges a computed lighting template into the bundled template's shape with
 * TemplateUtil.mergeParams, then checks the reference rules of validateTemplateReferences and the
 * unwrapping done by normalizeTemplate. The merge keeps only the bundled top-level keys in bundled
 * order, takes their values from the computed side, and orders lights as the bundled list does,
 * matching them by id. Each light's autoPlacement is cut to the key list TemplateUtil gives for
 * its bundled role. Failures are IllegalArgumentExceptions whose message names the JSON path.
 */
package app.relight

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The relight editor's auto lighting keeps a computed template only in the bundled template's shape:
 * bundled keys and types, lights matched by id, placement keys by light role, and valid references.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TemplateMergeTest {
    /**
     * The bundled side sets key order, value types and each light's role; the computed values must
     * fit it.
     */
    private val bundled = JSONObject("""{"exposure":0.5,"viewMode":"3d","lights":[
        {"id":"key","type":"area","intensity":1.0,"autoPlacement":{"role":"keyLight"}},
        {"id":"fill","type":"area","intensity":0.3,"autoPlacement":{"role":"fillLight"}}]}""")

    /**
     * The computed side lists fill before key and adds keys the bundled template lacks. Its
     * default fill placement lacks the fill-role keys, so merging it unchanged fails.
     */
    private fun computed(fill: String = """{"placementMode":"grid","fallbackUsed":false}""") = JSONObject("""{"exposure":0.8,"viewMode":"2d","extra":1,"lights":[
        {"id":"fill","type":"area","intensity":0.4,"mobileRole":"fill","stray":true,"autoPlacement":$fill},
        {"id":"key","type":"area","intensity":2,"autoPlacement":{"yawDeg":30,"distanceMeters":1.5,"pitchApplied":true,"fallbackLightParamsUsed":false,"junk":9}}]}""")

    /**
     * A fill placement holding every fill-role key, each set to 0.
     */
    private val fillKeys = TemplateUtil.fillLightKeys.joinToString(",") { "\"$it\":0" }

    @Test
    fun mergesComputedParamsIntoTheBundledShapeAndChecksReferences() {
        val merged = TemplateUtil.mergeParams(computed(fill = "{$fillKeys}"), bundled)
        // extra is dropped, and the bundled order holds even though the computed JSON has it
        // differently.
        assertEquals(listOf("exposure", "viewMode", "lights"), merged.keys().asSequence().toList())
        assertEquals(0.8, merged.getDouble("exposure"), 0.0)
        val key = merged.getJSONArray("lights").getJSONObject(0)
        // The key light comes first, as in the bundled list, and the computed integer 2 replaces
        // the bundled 1.0 and stays an integer.
        assertEquals("key", key.getString("id")); assertEquals(2, key.getInt("intensity"))
        // The key light's placement keeps only keyLightKeys, in that list's order, so junk is
        // gone.
        assertEquals(TemplateUtil.keyLightKeys.toList(), key.getJSONObject("autoPlacement").keys().asSequence().toList())
        val fill = merged.getJSONArray("lights").getJSONObject(1)
        // mobileRole is kept while stray is dropped, so not every light key outside the bundled
        // light is removed.
        assertEquals("fill", fill.getString("mobileRole")); assertEquals(false, fill.has("stray"))
        assertEquals(TemplateUtil.fillLightKeys.toList(), fill.getJSONObject("autoPlacement").keys().asSequence().toList())

        fun fails(message: String, params: JSONObject) =
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { TemplateUtil.mergeParams(params, bundled) }.message)
        // Indices in messages follow bundled order: lights[1] is the fill light, although the
        // computed list puts it first.
        fails("params.lights[1].autoPlacement.keyYawDeg is missing", computed())
        // A number given as a string, a missing bundled key and a missing bundled light id each
        // fail.
        fails("params.exposure must be a number", computed(fill = "{$fillKeys}").put("exposure", "0.8"))
        fails("params.viewMode is missing", computed(fill = "{$fillKeys}").apply { remove("viewMode") })
        fails("params.lights is missing id=key", computed(fill = "{$fillKeys}").apply { getJSONArray("lights").getJSONObject(1).put("id", "rim") })
        // With fallbackUsed true, fallbackPlacementMode is required on top of the fill keys.
        fails("params.lights[1].autoPlacement.fallbackPlacementMode is missing", computed(fill = """{$fillKeys,"fallbackUsed":true}"""))

        // Group and selection references resolve to existing ids, and a blank parentGroupId counts
        // as no parent.
        TemplateUtil.validateTemplateReferences(JSONObject("""{"lights":[{"id":"a","groupId":"g"},{"id":"b"}],
            "lightGroups":[{"id":"g","parentGroupId":" "}],"selectedLightId":"b"}"""))
        // Each case breaks one rule: a duplicate light id, an unknown group, an unknown parent
        // group, an unknown selected light, a non-string groupId, or lightGroups that is not an
        // array.
        for (bad in listOf(
            """{"lights":[{"id":"a"},{"id":"a"}],"lightGroups":[]}""",
            """{"lights":[{"id":"a","groupId":"h"}],"lightGroups":[{"id":"g"}]}""",
            """{"lights":[{"id":"a"}],"lightGroups":[{"id":"g","parentGroupId":"x"}]}""",
            """{"lights":[{"id":"a"}],"lightGroups":[],"selectedLightId":"b"}""",
            """{"lights":[{"id":"a","groupId":5}],"lightGroups":[]}""",
            """{"lights":[],"lightGroups":{}}""",
        )) assertThrows(bad, IllegalArgumentException::class.java) { TemplateUtil.validateTemplateReferences(JSONObject(bad)) }

        // A data wrapper and a template wrapper are both looked into. The params string keeps its
        // own data object, where a missing viewMode is filled as 2d. Params that are not JSON give
        // null rather than an exception.
        val wrapped = TemplateUtil.normalizeTemplate(JSONObject("""{"data":{"id":9,"params":"{\"data\":{\"lights\":[]}}"}}"""))!!
        assertEquals("2d", JSONObject(wrapped.getString("params")).getJSONObject("data").getString("viewMode"))
        assertEquals(null, TemplateUtil.normalizeTemplate(JSONObject("""{"template":{"params":"not json"}}""")))
    }
}
