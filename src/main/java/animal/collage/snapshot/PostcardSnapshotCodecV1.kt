/*
 * Converts postcard snapshots between PostcardSnapshotV1 and the JSON data object, and registers
 * as the postcard effect's version 1 codec through its tag and payload. Decoding reads every field
 * first, then builds the snapshot and runs the same validate step that encoding runs before
 * writing. Both directions therefore enforce the same layout, color, quote, height and rotation
 * rules.
 */
package animal.collage.snapshot

import json.requireDouble
import json.requireInt
import json.requireObject
import json.requireString
import org.json.JSONObject

object PostcardSnapshotCodecV1 : CreativeSerializer {
    const val VERSION = 1

    val TYPE = CreativeEffectId.POSTCARD

    /**
     * These two values form the registry key, so this codec answers for postcard at strategy
     * version 1.
     */
    override fun getTag(): Int = VERSION

    override fun getPayload(): CreativeEffectId = TYPE

    val allowedRotationDegrees = setOf(0, 90, 180, 270)

    fun readColorChannel(
        values: JSONObject,
        key: String,
    ): Int {
        // Each channel is range-checked as it is read, so decode errors name the exact channel;
        // for example, red 300 fails at data.blockColor.red.
        val path = "data.blockColor.$key"
        val value = values.requireInt(key, path, "integer_type")
        if (value !in 0..255) {
            throw SnapshotValidationException(
                "number_range",
                path,
            )
        }
        return value
    }

    /**
     * Holds the semantic rules shared by encode and decode; each failure throws with its own code
     * and path, and the first broken rule wins.
     */
    fun validate(snapshot: PostcardSnapshotV1) {
        if (snapshot.strategyVersion != VERSION) {
            throw SnapshotValidationException(
                "unsupported_strategy",
                "data.strategyVersion",
            )
        }
        if (snapshot.layoutId != "postcard_split_v1") {
            throw SnapshotValidationException(
                "layout_unsupported",
                "data.layoutID",
            )
        }
        if (snapshot.blockColor.colorSpaceId != "sRGB") {
            throw SnapshotValidationException(
                "color_space",
                "data.blockColor.colorSpaceID",
            )
        }
        // Re-checks red, green and blue for snapshots built in code; on encode an out-of-range
        // channel reports only data.blockColor.
        listOf(
            snapshot.blockColor.red,
            snapshot.blockColor.green,
            snapshot.blockColor.blue,
        ).forEach { channel ->
            if (channel !in 0..255) {
                throw SnapshotValidationException(
                    "number_range",
                    "data.blockColor",
                )
            }
        }
        // Alpha must be fully opaque: 128 passes the channel read on decode but fails here.
        if (snapshot.blockColor.alpha != 255) {
            throw SnapshotValidationException(
                "number_range",
                "data.blockColor.alpha",
            )
        }
        // The limit counts code points, not UTF-16 units, so 1,000 surrogate-pair emoji have
        // length 2,000 but count 1,000 and pass.
        if (snapshot.quote.codePointCount(0, snapshot.quote.length) > 2_000) {
            throw SnapshotValidationException(
                "string_range",
                "data.quote",
            )
        }
        // NaN and infinities are caught first, so they get number_finite rather than the range
        // error.
        if (!snapshot.heightRatio.isFinite()) {
            throw SnapshotValidationException(
                "number_finite",
                "data.heightRatio",
            )
        }
        // Both ends are inclusive: 0.2 and 0.75 pass, while 0.19 fails.
        if (snapshot.heightRatio !in 0.2..0.75) {
            throw SnapshotValidationException(
                "number_range",
                "data.heightRatio",
            )
        }
        if (snapshot.previewToOutputRotationDegrees !in allowedRotationDegrees) {
            throw SnapshotValidationException(
                "orientation_value",
                "data.previewToOutputRotationDegrees",
            )
        }
    }

    override fun toJson(snapshot: CreativeEntry): JSONObject {
        // Any other CreativeEntry type makes this cast throw ClassCastException.
        val postcard = snapshot as PostcardSnapshotV1
        validate(postcard)
        return JSONObject()
            .put("strategyVersion", postcard.strategyVersion)
            .put("layoutID", postcard.layoutId)
            .put(
                "blockColor",
                JSONObject()
                    .put("colorSpaceID", postcard.blockColor.colorSpaceId)
                    .put("red", postcard.blockColor.red)
                    .put("green", postcard.blockColor.green)
                    .put("blue", postcard.blockColor.blue)
                    .put("alpha", postcard.blockColor.alpha),
            )
            .put("quote", postcard.quote)
            .put("heightRatio", postcard.heightRatio)
            .put(
                "previewToOutputRotationDegrees",
                postcard.previewToOutputRotationDegrees,
            )
    }

    override fun fromJson(payload: JSONObject): CreativeEntry {
        val strategyVersion = payload.requireInt(
            "strategyVersion",
            "data.strategyVersion",
            "strategy_type",
        )
        // The registry already matched the version, but this public codec can be called directly,
        // so it checks again.
        if (strategyVersion != VERSION) {
            throw SnapshotValidationException(
                "unsupported_strategy",
                "data.strategyVersion",
            )
        }
        val layoutId = payload.requireString(
            "layoutID",
            "data.layoutID",
        )

        val color = payload.requireObject("blockColor", "data.blockColor")
        val colorSpace = color.requireString(
            "colorSpaceID",
            "data.blockColor.colorSpaceID",
        )
        val blockColor = PostcardColorSnapshotV1(
            colorSpaceId = colorSpace,
            red = readColorChannel(color, "red"),
            green = readColorChannel(color, "green"),
            blue = readColorChannel(color, "blue"),
            alpha = readColorChannel(color, "alpha"),
        )

        // A missing key or an explicit null is reported as field_missing. A present non-string
        // such as 42 falls through to string_type below. An empty string is accepted.
        if (!payload.has("quote") || payload.isNull("quote")) {
            throw SnapshotValidationException(
                "field_missing",
                "data.quote",
            )
        }
        val quote = payload.opt("quote") as? String ?: throw SnapshotValidationException(
            "string_type",
            "data.quote",
        )
        val heightRatio = payload.requireDouble(
            "heightRatio",
            "data.heightRatio",
        )
        val rotation = payload.requireInt(
            "previewToOutputRotationDegrees",
            "data.previewToOutputRotationDegrees",
            "integer_type",
        )

        // Validation runs only after every field is read, so absent or mistyped fields are
        // reported before any layout, color-space, alpha, height or rotation error.
        return PostcardSnapshotV1(
            strategyVersion = strategyVersion,
            layoutId = layoutId,
            blockColor = blockColor,
            quote = quote,
            heightRatio = heightRatio,
            previewToOutputRotationDegrees = rotation,
        ).also(::validate)
    }
}
