/*
 * Checks CreativeSnapshotCodecRegistry, which decodes a JSON envelope of schemaVersion,
 * creativeType and data and uses the codec registered for the type to decode the data object.
 * Every decode failure is an IllegalArgumentException whose message is a rule code joined to the
 * JSON path of the offending field. Each case starts from a valid snapshot written by its own
 * codec's toJson and changes one field, so the path shows which check fired. toJson also
 * validates, and a registry given a repeated codec refuses to be built.
 */
package animal.collage.snapshot

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner

/**
 * The album reads each photo's creative_v2.json through the registry the album store builds; a photo's
 * effect is only editable again when its snapshot decodes under these rules.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CreativeSnapshotCodecTest {
    private val registry = CreativeSnapshotCodecRegistry(listOf(AnimalCoPhotoCodec, PostcardSnapshotCodecV1, StarCollageCodec, RetroSparkleStrategy))
    /**
     * The valid fixtures; the postcard quote is non-ASCII and ends in an emoji, so the round trip
     * covers characters of more than one UTF-16 unit.
     */
    private val postcard = PostcardSnapshotV1(1, "postcard_split_v1", PostcardColorSnapshotV1("sRGB", 10, 20, 30, 255), "晴れ ☀️", 0.75, 270)
    private val animal = AnimalCoPhotoSnapshot(1, 2, "c1", "play", "cat", "theme", "mat",
        MaterialAssetDescriptor("ab".repeat(32), 640, 480), "animal_vertical_split_v1", 90)
    private val star = StarCollageSnapshot(1, 1, "star_collage_overlay_v1", CreativeSrgbColor(255, 200, 0, 255),
        listOf(StarCollageFingerGroup(listOf(CreativeNormalizedPoint(0.0, 1.0), CreativeNormalizedPoint(0.25, 0.5))), StarCollageFingerGroup(emptyList())),
        listOf(StarCollageAvoidanceRegion(CreativeNormalizedPoint(0.5, 0.5), 1.0, 0.2)), CaptureOrientation.LandscapeLeft)

    /**
     * schema defaults to 2, which decodes; 1 and the string "2" are passed below to reach the
     * version and type checks.
     */
    private fun envelope(type: String, data: JSONObject, schema: Any = 2) =
        JSONObject().put("schemaVersion", schema).put("creativeType", type).put("data", data).toString().toByteArray()

    /**
     * Returns the message decode throws, a rule code and a path.
     */
    private fun code(bytes: ByteArray) = assertThrows(IllegalArgumentException::class.java) { registry.decode(bytes) }.message

    @Test
    fun envelopeAndPayloadRules() {
        // The decoded result carries the envelope's schemaVersion, the effect id for the type and
        // a snapshot equal to the fixture.
        val p = registry.decode(envelope("postcard", PostcardSnapshotCodecV1.toJson(postcard)))
        assertEquals(2, p.schemaVersion); assertEquals(CreativeEffectId.POSTCARD, p.creativeType); assertEquals(postcard, p.snapshot)
        assertEquals(animal, registry.decode(envelope("animal_co_photo", AnimalCoPhotoCodec.toJson(animal))).snapshot)

        assertEquals(star, registry.decode(envelope("star_collage", StarCollageCodec.toJson(star))).snapshot)

        val pj = { PostcardSnapshotCodecV1.toJson(postcard) }
        assertEquals("malformed_json:root", code("{".toByteArray()))
        assertEquals("unsupported_schema:schemaVersion", code(envelope("postcard", pj(), 1)))
        assertEquals("schema_type:schemaVersion", code(envelope("postcard", pj(), "2")))
        assertEquals("unsupported_type:creativeType", code(envelope("polaroid", pj())))
        // strategyVersion 2 is an unknown strategy, while 0 falls outside the range altogether.
        assertEquals("unsupported_strategy:data.strategyVersion", code(envelope("postcard", pj().put("strategyVersion", 2))))
        assertEquals("strategy_range:data.strategyVersion", code(envelope("postcard", pj().put("strategyVersion", 0))))
        // An envelope without a data key fails as field_missing at path data.
        assertEquals("field_missing:data", code(JSONObject().put("schemaVersion", 2).put("creativeType", "postcard").toString().toByteArray()))
        assertEquals("number_range:data.blockColor.red",
            code(envelope("postcard", pj().put("blockColor", pj().getJSONObject("blockColor").put("red", 256)))))
        // Alpha 128 fits in a byte yet still fails, so the postcard check on alpha is narrower
        // than on the other channels.
        assertEquals("number_range:data.blockColor.alpha",
            code(envelope("postcard", pj().put("blockColor", pj().getJSONObject("blockColor").put("alpha", 128)))))
        // heightRatio 0.76 is just above the fixture's 0.75 and fails the range check.
        assertEquals("number_range:data.heightRatio", code(envelope("postcard", pj().put("heightRatio", 0.76))))
        // -90 fails as an orientation value, while the fixture's 270 passes.
        assertEquals("orientation_value:data.previewToOutputRotationDegrees",
            code(envelope("postcard", pj().put("previewToOutputRotationDegrees", -90))))
        // JSON null counts as a missing field, and a number as the wrong type.
        assertEquals("field_missing:data.quote", code(envelope("postcard", pj().put("quote", JSONObject.NULL))))
        assertEquals("string_type:data.quote", code(envelope("postcard", pj().put("quote", 5))))
        // 2001 single-unit sun symbols exceed the limit, but 2000 emoji, 4000 UTF-16 units, pass,
        // so the limit counts code points.
        assertEquals("string_range:data.quote", code(envelope("postcard", pj().put("quote", "☀".repeat(2001)))))
        registry.decode(envelope("postcard", pj().put("quote", "\uD83D\uDE00".repeat(2000))))

        val aj = { AnimalCoPhotoCodec.toJson(animal) }
        // Upper-case hex fails while the fixture's lower-case passes; a pixelWidth of 2147483648,
        // one past Int.MAX_VALUE, a blank playID and a catalogSchemaVersion of 1 also fail.
        assertEquals("snapshot_value:data.materialAsset.sha256", code(envelope("animal_co_photo",
            aj().put("materialAsset", aj().getJSONObject("materialAsset").put("sha256", "AB".repeat(32))))))
        assertEquals("snapshot_value:data.pixelWidth", code(envelope("animal_co_photo",
            aj().put("materialAsset", aj().getJSONObject("materialAsset").put("pixelWidth", 2147483648L)))))
        assertEquals("snapshot_value:data.playID", code(envelope("animal_co_photo", aj().put("playID", " "))))
        assertEquals("snapshot_value:data.catalogSchemaVersion", code(envelope("animal_co_photo", aj().put("catalogSchemaVersion", 1))))

        val sj = { StarCollageCodec.toJson(star) }
        assertEquals("number_range:data.theme.red", code(envelope("star_collage", sj().put("theme", sj().getJSONObject("theme").put("red", 256)))))
        // The lower-case spelling srgb fails the color-space check.
        assertEquals("color_space:data.theme.colorSpace", code(envelope("star_collage", sj().put("theme", sj().getJSONObject("theme").put("colorSpace", "srgb")))))
        // A point x of 1.5 lies outside the normalized range; the path names both the group index
        // and the point index.
        assertEquals("number_range:data.fingerGroups[0].points[0]", code(envelope("star_collage",
            sj().put("fingerGroups", org.json.JSONArray().put(JSONObject().put("points", org.json.JSONArray().put(JSONObject().put("x", 1.5).put("y", 0))))))))
        // Five finger groups are too many, while the fixture's two pass, one of them empty.
        assertEquals("collection_range:data.fingerGroups", code(envelope("star_collage",
            sj().put("fingerGroups", org.json.JSONArray(List(5) { JSONObject().put("points", org.json.JSONArray()) })))))
        // A radiusX of 0 fails the region range check.
        assertEquals("number_range:data.avoidanceRegions[0]", code(envelope("star_collage",
            sj().put("avoidanceRegions", org.json.JSONArray().put(sj().getJSONArray("avoidanceRegions").getJSONObject(0).put("radiusX", 0))))))
        assertEquals("orientation_value:data.captureOrientation", code(envelope("star_collage", sj().put("captureOrientation", "sideways"))))

        // toJson checks too: a foreign layoutId or five avoidance regions throw
        // SnapshotValidationException.
        assertThrows(SnapshotValidationException::class.java) { PostcardSnapshotCodecV1.toJson(postcard.copy(layoutId = "postcard_v2")) }
        assertThrows(SnapshotValidationException::class.java) { StarCollageCodec.toJson(star.copy(avoidanceRegions = List(5) { star.avoidanceRegions[0] })) }
        // Listing the postcard codec twice is refused when the registry is built.
        assertThrows(IllegalArgumentException::class.java) {
            CreativeSnapshotCodecRegistry(listOf(PostcardSnapshotCodecV1, AnimalCoPhotoCodec, PostcardSnapshotCodecV1))
        }
    }
}
